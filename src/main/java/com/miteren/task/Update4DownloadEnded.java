/*
 * Callback for a context told when a recording download ends, either way.
 */
package com.miteren.task;

import com.miteren.tvconnect.dto.DTORecording;

public interface Update4DownloadEnded {
    public void notifyDownloadEnded(DTORecording record);
}
