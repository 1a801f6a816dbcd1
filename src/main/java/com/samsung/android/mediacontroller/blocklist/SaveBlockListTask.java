/*
 * Callable that writes a JSON string to a file path, replacing earlier contents, and reports
 * success as a Boolean to BlockPackageManager.saveExceptionList.
 */
package com.samsung.android.mediacontroller.blocklist;

import com.samsung.android.mediacontroller.logging.Logger;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

public class SaveBlockListTask implements Callable<Boolean> {

    private final String filePath;
    private final String content;

    private final Logger logger = new Logger("SaveJsonFileAsyncTask");

    public SaveBlockListTask(String filePath, String content) {
        this.filePath = filePath;
        this.content = content;
    }

    @Override
    public Boolean call() {
        // A null path or null content gives false without touching the file; an empty string is
        // still written and gives true.
        if (filePath == null) {
            return Boolean.FALSE;
        }

        if (content == null) {
            return Boolean.FALSE;
        }

        try (FileWriter fw = new FileWriter(filePath)) {
            fw.write(content);

            return Boolean.TRUE;
        } catch (IOException e) {
            logger.error("save block list exception : " + e);
        }
        return Boolean.FALSE;
    }
}
