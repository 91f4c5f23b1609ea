/*
 * Posts close requests to dialog windows owned by this process on Windows and does nothing on
 * other systems. It walks every top-level window and keeps those whose owning process id equals
 * the current pid. A window counts as a dialog when its class name contains "#32770" or "Dialog",
 * and each match is sent WM_CLOSE and then a cancel command. Both are posted rather than sent, so
 * the call returns without waiting for any window to close, and any error is swallowed.
 */
package com.ixrorel.chatfs.util;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

public class NativeDialogManager {

    private static final int WM_CLOSE = 0x0010;
    private static final int WM_COMMAND = 0x0111;
    private static final int IDCANCEL = 0x0002;

    public static void closeOpenDialogs() {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (!os.contains("win")) {
                return;
            }

            // The pid is narrowed to int to match the 32-bit value GetWindowThreadProcessId
            // writes.
            final int currentPid = (int) ProcessHandle.current().pid();

            User32.INSTANCE.EnumWindows(new WinUser.WNDENUMPROC() {
                @Override
                public boolean callback(WinDef.HWND hWnd, Pointer data) {
                    IntByReference lpdwProcessId = new IntByReference();
                    User32.INSTANCE.GetWindowThreadProcessId(hWnd, lpdwProcessId);
                    if (lpdwProcessId.getValue() == currentPid) {
                        // GetClassName leaves the unused tail of the 256-char buffer as zero
                        // chars, and trim() removes them because they sort below space.
                        char[] className = new char[256];
                        User32.INSTANCE.GetClassName(hWnd, className, 256);
                        String classNameStr = new String(className).trim();

                        if (classNameStr.contains("#32770") || classNameStr.contains("Dialog")) {
                            User32.INSTANCE.PostMessage(hWnd, WM_CLOSE, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
                            // Posting WM_COMMAND with IDCANCEL as well acts like pressing the
                            // dialog's cancel control, so a dialog that stays open after WM_CLOSE
                            // still gets a cancel.
                            User32.INSTANCE.PostMessage(hWnd, WM_COMMAND, new WinDef.WPARAM(IDCANCEL), new WinDef.LPARAM(0));
                        }
                    }
                    return true; // Continue enumeration
                }
            }, null);
        } catch (Throwable ignored) {
        }
    }
}
