/*
 * Checks a console user's clear-text password against configurable rules and reports the first
 * rule it breaks. Each rule runs only when its flag is set. The checks go in a fixed order:
 * length, symbol, letters with digits, mixed case, then common words and the user's own id or
 * names. Each failure comes back as an INVALID result with a message, made by invalid, and a
 * password that passes every enabled check gets VALID with no message.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.model.ValidationResult.ValidationStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks a console user's new clear-text password against the password policy.
 */
public class ConsoleUserServiceHelper {

    /**
     * Matched as lower-case substrings, so "MyPassword9!" is caught by "password".
     */
    protected static final List<String> COMMON_WORDS = Arrays.asList("password", "passwd", "admin", "administrator",
            "welcome", "letmein", "qwerty", "abc123", "123456", "12345678", "111111", "iloveyou", "monkey",
            "dragon", "master", "login", "changeme", "secret", "default", "root", "user", "guest");

    /**
     * Returns the first rule the password breaks, or VALID. Rules: minimum length, a symbol, a
     * letter and a digit, upper and lower case, and no common word or the user's own id or names.
     */
    public ValidationResult validatePasswordComplexity(ConsoleUser user, boolean requireSymbol, boolean requireAlphanum,
            boolean requireMixedCase, boolean prohibitCommonWords, int minLength) {
        // A null password is checked as empty, so it fails whenever minLength is above zero.
        String password = user.getPassword() == null ? "" : user.getPassword();
        if (password.length() < minLength) {
            return invalid(String.format("The password must be at least %d characters long", minLength));
        }
        // Any character that is not a letter or digit counts as a symbol, a space included.
        if (requireSymbol && password.chars().allMatch(Character::isLetterOrDigit)) {
            return invalid("The password must contain a symbol");
        }
        if (requireAlphanum && (password.chars().noneMatch(Character::isLetter)
                || password.chars().noneMatch(Character::isDigit))) {
            return invalid("The password must contain both letters and numbers");
        }
        if (requireMixedCase && (password.chars().noneMatch(Character::isUpperCase)
                || password.chars().noneMatch(Character::isLowerCase))) {
            return invalid("The password must contain both upper and lower case letters");
        }
        if (prohibitCommonWords) {
            // Locale.ROOT keeps lower-casing the same whatever the default locale, which the
            // substring checks rely on.
            String lower = password.toLowerCase(Locale.ROOT);
            for (String word : COMMON_WORDS) {
                if (lower.contains(word)) {
                    return invalid("The password must not contain common words");
                }
            }
            for (String own : new String[] { user.getUserId(), user.getFirstName(), user.getLastName() }) {
                // Values of two characters or fewer, or null, are skipped, since
                // StringUtils.length gives 0 for null. With id "bob", "Bob#2024x" is rejected, but
                // a last name "Li" is never checked.
                if (StringUtils.length(own) > 2 && lower.contains(own.toLowerCase(Locale.ROOT))) {
                    return invalid("The password must not contain the user's id or name");
                }
            }
        }
        return new ValidationResult(ValidationStatus.VALID, null);
    }

    protected ValidationResult invalid(String message) {
        return new ValidationResult(ValidationStatus.INVALID, message);
    }
}
