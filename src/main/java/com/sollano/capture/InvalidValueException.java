/*
 * Exception whose message is always the fixed text "IDDK Invalid value"; the detail string goes
 * only to a log file.
 */
package com.sollano.capture;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InvalidValueException extends Exception {

    public InvalidValueException() {
    }

    public InvalidValueException(String errMsg) {
        super("IDDK Invalid value");
        // The detail is written with a timestamp to Iddk1500Errors.txt in the working directory.
        // FileWriter opens the file without append, so each exception replaces the file's previous
        // contents. An IOException is printed and does not stop construction. The no-argument
        // constructor writes nothing.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();

        BufferedWriter out;
        try {
            FileWriter fstream = new FileWriter("Iddk1500Errors.txt");

            out = new BufferedWriter(fstream);
            out.write(dateFormat.format(date) + ": " + errMsg.toString() + "\n");
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
