// The matching rule of a type-ahead search in a list or table: whether a shown value matches the
// typed pattern (a pattern starting with '*' matches anywhere in the value, else at its start).
package com.uvc.swingext;

public interface SearchableFeedbackInterface {

    boolean matches(String value, String pattern);
}
