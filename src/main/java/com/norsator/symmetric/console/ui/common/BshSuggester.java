/*
 * Offers method-name completions in an Ace editor for a dotted chain of names typed before a
 * period, resolving each name to a Java class through reflection. The constructor builds a
 * variable-to-class lookup and wires the editor listeners: the period shortcut sets a flag and
 * forces a sync, the sync listener then types the period and requests a cursor restore, and the
 * selection listener moves the cursor back to the offset the value listener last recorded.
 * onComponentEvent walks the chain left to right, looks the first name up among variables and each
 * later name among the previous class's methods, and hands the final class's public method names
 * to the editor's static completer.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.events.AceForceSyncEvent;
import de.f0rce.ace.events.AceSelectionChanged;
import de.f0rce.ace.events.AceValueChanged;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BshSuggester implements ComponentEventListener<AceValueChanged> {
    private static final long serialVersionUID = 1L;

    private AceEditor editor;

    /**
     * Keys are the part of each caller key before its first space, so "engine SomeType" is stored
     * as "engine"; every key passed in needs a space, because a key without one makes the
     * substring call throw.
     */
    private Map<String, Class<?>> variableMap;

    /**
     * Maps a method name with an empty "()" suffix to the class it returns, for the class resolved
     * at the previous step of the chain; it is shared across calls and rebuilt by updateMethodMap.
     */
    private Map<String, Class<?>> methodMap;

    /**
     * Character offset of the cursor, recorded on every value change and restored after the
     * inserted period.
     */
    private int cursor;

    /**
     * Set by the period shortcut and cleared by the sync listener once the period has been typed.
     */
    private boolean addPeriod;

    /**
     * Set after the period is inserted and cleared by the next selection change, so the cursor is
     * restored at most once per period.
     */
    private boolean setCursorPosition;

    public BshSuggester(AceEditor editor, Map<String, Class<?>> variableMap) {
        this.editor = editor;
        this.editor.setAutoComplete(true);
        this.variableMap = new HashMap<>();
        for (String var : variableMap.keySet()) {
            this.variableMap.put(var.substring(0, var.indexOf(" ")), variableMap.get(var));
        }
        // Initialize the methodMap to empty
        methodMap = new HashMap<>();
        // The intersection cast makes the lambda Serializable so it can be kept with the
        // component. The period is added only after the sync completes, so the server holds the
        // current text; the second sync pushes the new value.
        editor.addSyncCompletedListener((ComponentEventListener<AceForceSyncEvent> & Serializable) (event) -> {
            if (addPeriod) {
                editor.addTextAtCurrentPosition(".");
                addPeriod = false;
                editor.sync();
                setCursorPosition = true;
            }
        });
        editor.addValueChangeListener((ComponentEventListener<AceValueChanged> & Serializable) (event) -> {
            cursor = getCursorPosition();
        });
        editor.addSelectionChangeListener((ComponentEventListener<AceSelectionChanged> & Serializable) (event) -> {
            // When the selection ends somewhere other than the recorded offset after a period
            // insert, the cursor is moved back to that offset.
            if (setCursorPosition && event.getSelection().getEndIndex() != cursor) {
                editor.setCursorPosition(cursor);
            }
            setCursorPosition = false;
        });
        Shortcuts.addShortcutListener(editor, (Command & Serializable) () -> {
            addPeriod = true;
            editor.sync();
        }, Key.PERIOD);
    }

    /**
     * Example: with text "engine.getName()." and the cursor after the last period, the chain is
     * "engine" then "getName()". "engine" is resolved from variableMap, which fills methodMap from
     * its class, and "getName()" is resolved from methodMap, whose class's methods become the
     * suggestions.
     */
    @Override
    public void onComponentEvent(AceValueChanged event) {
        List<String> suggestions = new ArrayList<>();
        String text = editor.getValue();
        int cursor = getCursorPosition();
        // This needs at least one character before the period, and it also skips the -1 that
        // getCursorPosition returns when the position cannot be mapped.
        if (cursor > 1) {
            if (text.charAt(cursor - 1) == '.') {
                String previousWord = getPreviousWord(text, cursor);
                String[] words = previousWord.split("\\.");
                for (int i = 0; i < words.length; i++) {
                    String word = removeParametersIfMethodName(words[i]);
                    Map<String, Class<?>> classMap = methodMap;
                    if (i == 0) {
                        classMap = variableMap;
                    }
                    if (classMap.keySet().contains(word)) {
                        Class<?> returnType = classMap.get(word);
                        if (i < words.length - 1) {
                            updateMethodMap(returnType);
                        } else {
                            suggestions = getSuggestions(returnType);
                        }
                    } else {
                        // The first unknown name ends the walk; suggestions are set only at the
                        // last name, so the list stays empty.
                        break;
                    }
                }
            }
        }
        suggestions.sort(null);
        // An empty list goes to the completer when nothing resolved.
        editor.addStaticWordCompleter(suggestions);
    }

    /**
     * Turns the editor's row and column into a character offset by walking the text and counting
     * newlines. For "ab\ncd" at row 1, column 1, the match comes at 'd', so the result is 4.
     */
    private int getCursorPosition() {
        String value = editor.getValue();
        int cursorRow = editor.getCursorPosition().getRow();
        int cursorColumn = editor.getCursorPosition().getColumn();
        int row = 0;
        int column = 0;
        int index = 0;
        for (char c : value.toCharArray()) {
            if (row == cursorRow && column == cursorColumn) {
                return index;
            } else if (c == '\n') {
                row++;
                column = 0;
            } else {
                column++;
            }
            index++;
        }
        // The cursor sits after the last character, for example at row 0, column 2 in "ab", which
        // gives 2.
        if (row == cursorRow && column == cursorColumn) {
            return index;
        }
        return -1;
    }

    /**
     * Scans back from just before the period over letters, digits, '$', '_', parentheses and
     * periods, and returns the run without the period. For "x engine." with cursor 9, the scan
     * stops at the space and returns "engine". Whitespace ends the scan, so an argument list that
     * contains a space is cut at that space.
     */
    private String getPreviousWord(String text, int cursor) {
        int i = cursor - 1;
        while (i >= 0 && i != 0 && text.substring(i - 1, i).matches("[a-zA-Z0-9$_().]")) {
            i--;
        }
        return text.substring(i, cursor - 1);
    }

    /**
     * Empties the text between the first "(" and the last ")", so "find(a,b)" becomes "find()",
     * which matches the keys that updateMethodMap builds.
     */
    private String removeParametersIfMethodName(String methodName) {
        if (methodName.contains("(") && methodName.endsWith(")")) {
            int openingParen = methodName.indexOf("(");
            int closingParen = methodName.lastIndexOf(")");
            if (openingParen < closingParen) {
                return methodName.substring(0, openingParen + 1) + methodName.substring(closingParen);
            } else {
                return methodName;
            }
        } else {
            return methodName;
        }
    }

    /**
     * Overloads share one key, so the last of them in getMethods order wins. Methods returning a
     * primitive or void are left out, because Class.forName cannot load those names, so a chain
     * cannot continue through them.
     */
    private void updateMethodMap(Class<?> returnType) {
        Method[] methods = returnType.getMethods();
        methodMap.clear();
        for (Method method : methods) {
            String methodName = method.getName();
            String methodReturnType = method.getReturnType().getName();
            try {
                methodMap.put(methodName + "()", Class.forName(methodReturnType));
            } catch (ClassNotFoundException e) {
                // swallow the exception
            }
        }
    }

    /**
     * Lists every public method, inherited ones included, as name plus "()"; overloads appear once
     * each, so names can repeat.
     */
    private List<String> getSuggestions(Class<?> returnType) {
        List<String> suggestions = new ArrayList<>();
        Method[] methods = returnType.getMethods();
        for (Method method : methods) {
            suggestions.add(method.getName() + "()");
        }
        return suggestions;
    }

}
