/*
 * Scores a password against a set of rules and shows the result in two layouts that the owner must
 * place itself, since neither is added to this layout. Rule settings come from engine parameters
 * in the constructor or from setPasswordRequirements, and the password comes from updateProgress.
 * Each of these ends in update, which runs checkRules, derives the score, recolors the bar,
 * rewrites the strength text and rebuilds the rule labels. checkRules and update must walk the
 * rules in the same order, because the labels take their results by position.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.progressbar.ProgressBarVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IParameterService;

/**
 * Password strength meter. It scores a password against the console's password rules (symbol,
 * number, mixed case, no common word, minimum length), shows the share of rules met as a bar and
 * ticks each rule in a list. The rules come from the engine's console.password.* parameters, or
 * from setPasswordRequirements. For an existing user (newUser false) the list also names the rule
 * against reusing earlier passwords.
 */
public class PasswordProgressBar extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    /** The words that ConsoleUserServiceHelper refuses, so that the meter agrees with the check on save. */
    static final List<String> COMMON_WORDS = Arrays.asList("password", "passwd", "admin", "administrator",
            "welcome", "letmein", "qwerty", "abc123", "123456", "12345678", "111111", "iloveyou", "monkey",
            "dragon", "master", "login", "changeme", "secret", "default", "root", "user", "guest");

    private IUIController controller;

    private boolean newUser;

    private boolean prohibitCommonWords;

    private boolean requireSymbol;

    private boolean requireAlphanum;

    private boolean requireMixedCase;

    private int minLength;

    /**
     * Only shown as a note for existing users; the password is never checked against earlier ones
     * here.
     */
    private int prohibitPrevious;

    /**
     * Never null, because updateProgress turns null into an empty string.
     */
    private String password = "";

    private ProgressBar bar = new ProgressBar(0, 1, 0);

    private Span strengthSpan = new Span();

    private VerticalLayout progressBarLayout = new VerticalLayout();

    private VerticalLayout requirementLabels = new VerticalLayout();

    public PasswordProgressBar(IUIController controller, boolean newUser) {
        this.controller = controller;
        this.newUser = newUser;
        setPadding(false);
        setSpacing(false);
        // Without a controller or engine every rule stays off and minLength stays 0, so the score
        // is 0 for an empty password and 1 for any other until setPasswordRequirements is called.
        ISymmetricEngine engine = controller != null ? controller.getSymmetricEngine() : null;
        if (engine != null) {
            IParameterService parameters = engine.getParameterService();
            prohibitCommonWords = parameters.is("console.password.prohibit.common.words");
            requireSymbol = parameters.is("console.password.require.symbol");
            requireAlphanum = parameters.is("console.password.require.alphanum");
            requireMixedCase = parameters.is("console.password.require.mixed.case");
            minLength = parameters.getInt("console.password.min.length");
            prohibitPrevious = parameters.getInt("console.password.prohibit.previous");
        }
        bar.setWidth("200px");
        progressBarLayout.setPadding(false);
        progressBarLayout.setSpacing(false);
        progressBarLayout.setWidth(null);
        progressBarLayout.add(strengthSpan, bar);
        requirementLabels.setPadding(false);
        requirementLabels.setSpacing(false);
        update();
    }

    /**
     * Replaces the rules in force and redraws; prohibitPrevious keeps the value read from the
     * parameters.
     */
    public void setPasswordRequirements(boolean prohibitCommonWords, boolean requireSymbol, boolean requireAlphanum,
            boolean requireMixedCase, int minLength) {
        this.prohibitCommonWords = prohibitCommonWords;
        this.requireSymbol = requireSymbol;
        this.requireAlphanum = requireAlphanum;
        this.requireMixedCase = requireMixedCase;
        this.minLength = minLength;
        update();
    }

    public void updateProgress(String password) {
        this.password = password == null ? "" : password;
        update();
    }

    public VerticalLayout getProgressBar() {
        return progressBarLayout;
    }

    public VerticalLayout getPasswordRequirementLabels() {
        return requirementLabels;
    }

    /**
     * Share of the rules in force that the password meets; an empty password scores nothing.
     */
    double getScore() {
        // With no rules in force a non-empty password counts as fully met. Otherwise the score is
        // the share met, so 2 of 3 rules gives 0.67, which update shows as Fair.
        List<Boolean> results = checkRules();
        if (password.isEmpty() || results.isEmpty()) {
            return password.isEmpty() ? 0 : 1;
        }
        return results.stream().filter(b -> b).count() / (double) results.size();
    }

    /**
     * The order of the rules here is the order update reads the results in, so change both
     * together.
     */
    private List<Boolean> checkRules() {
        List<Boolean> results = new ArrayList<>();
        if (minLength > 0) {
            results.add(password.length() >= minLength);
        }
        if (requireSymbol) {
            // Any character that is neither a letter nor a digit counts, so a space meets this
            // rule.
            results.add(password.chars().anyMatch(c -> !Character.isLetterOrDigit(c)));
        }
        if (requireAlphanum) {
            results.add(password.chars().anyMatch(Character::isDigit) && password.chars().anyMatch(Character::isLetter));
        }
        if (requireMixedCase) {
            results.add(password.chars().anyMatch(Character::isUpperCase) && password.chars().anyMatch(Character::isLowerCase));
        }
        if (prohibitCommonWords) {
            String lower = password.toLowerCase(Locale.ROOT);
            // Matches by substring on the lower-cased password, so "MyPassword1" fails because it
            // contains "password", and "superuser" fails through "user". An empty password fails
            // this rule outright.
            results.add(!password.isEmpty() && COMMON_WORDS.stream().noneMatch(lower::contains));
        }
        return results;
    }

    private void update() {
        List<Boolean> results = checkRules();
        double score = getScore();
        bar.setValue(score);
        // All three variants are removed first, otherwise colors from earlier updates would pile
        // up. A score of 1 is success, 0.5 up to just below 1 is contrast, and anything lower is
        // error.
        bar.removeThemeVariants(ProgressBarVariant.LUMO_ERROR, ProgressBarVariant.LUMO_CONTRAST, ProgressBarVariant.LUMO_SUCCESS);
        bar.addThemeVariants(score >= 1 ? ProgressBarVariant.LUMO_SUCCESS
                : score >= 0.5 ? ProgressBarVariant.LUMO_CONTRAST : ProgressBarVariant.LUMO_ERROR);
        // An empty password shows only the heading with no rating, though its bar is at 0 in the
        // error color.
        String strength = password.isEmpty() ? "" : score >= 1 ? "Strong" : score >= 0.5 ? "Fair" : "Weak";
        strengthSpan.setText(message("Password Strength") + (strength.isEmpty() ? "" : ": " + message(strength)));

        // The labels are rebuilt on every update, and i walks the results in the order checkRules
        // filled them.
        requirementLabels.removeAll();
        int i = 0;
        if (minLength > 0) {
            requirementLabels.add(label(message("At least %s characters", minLength), results.get(i++)));
        }
        if (requireSymbol) {
            requirementLabels.add(label(message("A symbol"), results.get(i++)));
        }
        if (requireAlphanum) {
            requirementLabels.add(label(message("Letters and numbers"), results.get(i++)));
        }
        if (requireMixedCase) {
            requirementLabels.add(label(message("Upper and lower case letters"), results.get(i++)));
        }
        if (prohibitCommonWords) {
            requirementLabels.add(label(message("No common words"), results.get(i++)));
        }
        // This is a plain span with no tick, since nothing here checks the rule.
        if (!newUser && prohibitPrevious > 0) {
            requirementLabels.add(new Span(message("Not one of the last %s passwords", prohibitPrevious)));
        }
    }

    private Span label(String text, boolean met) {
        Span span = new Span(met ? VaadinIcon.CHECK.create() : VaadinIcon.CLOSE_SMALL.create(), new Span(" " + text));
        span.getStyle().set("color", met ? "var(--lumo-success-text-color)" : "var(--lumo-secondary-text-color)");
        return span;
    }

    /**
     * Without a controller the key itself is the format, so "At least %s characters" with 8
     * becomes "At least 8 characters".
     */
    private String message(String key, Object... args) {
        return controller != null ? controller.getMessage(key, args) : String.format(key, args);
    }

}
