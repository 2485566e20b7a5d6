package com.lorrevo.gotolightsetup.barcodetools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Switches the KT40's scan engine through its driver file (e.g. /proc/driver/scan). Each call
 * writes one command and flushes it at once. I/O errors go to the caller; where the file does
 * not exist, the constructor throws FileNotFoundException.
 */
public class DeviceControl {
    private final Writer m_writer;

    public DeviceControl(String path) throws IOException {
        m_writer = new FileWriter(path);
    }

    public void PowerOnDevice() throws IOException {
        writeCommand("poweron");
    }

    public void TriggerOnDevice() throws IOException {
        writeCommand("trigon");
    }

    public void TriggerOffDevice() throws IOException {
        writeCommand("trigoff");
    }

    public void DeviceClose() throws IOException {
        m_writer.close();
    }

    private void writeCommand(String command) throws IOException {
        m_writer.write(command);
        m_writer.flush();
    }
}
