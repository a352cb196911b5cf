// Stand-in for the host platform (kd.bos): the messages and failures of an import.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer rowNum, String message) {
        messages.add(rowNum + ": " + message);
        return this;
    }

    public void fail() {
        failed++;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
