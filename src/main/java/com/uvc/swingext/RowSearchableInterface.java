// A table model that a type-ahead search can ask whether one of its rows matches the typed text.
package com.uvc.swingext;

public interface RowSearchableInterface {

    boolean searchRow(int row, Object rowValue, String text, SearchableFeedbackInterface feedback);
}
