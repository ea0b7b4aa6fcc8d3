/*
 * Reader thread for LogCollectService: it streams logcat output line by line, writes lines that
 * pass the service filters with a timestamp prefix into the current slot file, and rotates to a
 * new slot once the count passes 1048576. It shares the service's collecting flag, logcat process,
 * current file and byte counter, and on exit destroys the logcat process and clears that field so
 * a later start launches a fresh one.
 */
package com.lorrelix.dzzz.log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class LogCollectThread extends Thread {
    final LogCollectService service;

    LogCollectThread(LogCollectService s) {
        service = s;
    }

    @Override
    public void run() {
        NoopLog.warn("LogCollectService", "collect thread start");
        service.currentLogFile = service.rotateLogFile();
        BufferedReader bufferedReader = null;
        FileOutputStream out = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(service.logcatProcess.getInputStream()));
            // Opened with append false, so a reused slot is truncated before new lines go in.
            out = new FileOutputStream(service.currentLogFile, false);
            while (service.collecting) {
                String line = bufferedReader.readLine();
                // End of stream: logcat has exited, so collecting ends and a later startCollect
                // runs it again.
                if (line == null) {
                    service.collecting = false;
                }
                if (line != null && line.length() != 0 && service.matchesFilter(line)) {
                    String newLine = service.formatTime() + " " + line + "\n";
                    out.write(newLine.getBytes());
                    // The sum uses line lengths only, leaving out the timestamp prefix and
                    // newline.
                    service.bytesWritten += line.length();
                    if (service.bytesWritten > 1048576) {
                        NoopLog.warn("LogCollectService", "file size exist");
                        out.close();
                        // The file just closed is the newest, so nextLogFile moves to the slot
                        // after it, for example from slot 1 to slot 2.
                        service.currentLogFile = service.rotateLogFile();
                        out = new FileOutputStream(service.currentLogFile, false);
                    }
                }
            }
            NoopLog.warn("LogCollectService", "collectThread exit 1");
        } catch (IOException e) {
            e.printStackTrace();
            NoopLog.warn("LogCollectService", "IOException: " + e);
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (out != null)
                    out.close();
                if (service.logcatProcess != null) {
                    service.logcatProcess.destroy();
                    service.logcatProcess = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        NoopLog.warn("LogCollectService", "collectThread exit 2");
    }

}
