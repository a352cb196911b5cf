// Stand-in for the host platform (kd.bos): listens to row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
