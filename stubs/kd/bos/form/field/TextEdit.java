// Stand-in for the host platform (kd.bos): a text field's edit.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
