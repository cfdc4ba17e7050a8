/*
 * Feeds passwords for user "jsmith" to validatePasswordComplexity with all four boolean rules on
 * and a length of 10, and checks that each rejected password comes back INVALID while one strong
 * password is VALID.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult.ValidationStatus;

import org.junit.jupiter.api.Test;

class ConsoleUserServiceHelperTest {

    /**
     * Only the password and user id are set, so nothing else about the user affects the result.
     */
    private ValidationStatus check(String password) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("jsmith");
        user.setPassword(password);
        return new ConsoleUserServiceHelper().validatePasswordComplexity(user, true, true, true, true, 10).getStatus();
    }

    @Test
    void passwordPolicyRejectsEachBrokenRuleAndAcceptsAStrongPassword() {
        // Six characters, shorter than the length of 10 given.
        assertEquals(ValidationStatus.INVALID, check("Sh0rt!"));
        assertEquals(ValidationStatus.INVALID, check("NoSymbolsHere12"));
        assertEquals(ValidationStatus.INVALID, check("no-digits-Here!"));
        assertEquals(ValidationStatus.INVALID, check("all-lower-case-9"));
        // Refused even though it mixes upper case, lower case, digits and a symbol and is longer
        // than ten characters.
        assertEquals(ValidationStatus.INVALID, check("Password-2024!"));
        // Contains the user id "jsmith" in another case.
        assertEquals(ValidationStatus.INVALID, check("Jsmith-Rocks-77"));
        assertEquals(ValidationStatus.VALID, check("Tr4in-Cl0ud-Fish"));
    }
}
