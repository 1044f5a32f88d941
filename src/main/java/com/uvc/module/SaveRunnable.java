// Work that a module hands over to be run once an item was opened or saved (e.g. open it in its own window).
package com.uvc.module;

public abstract class SaveRunnable implements Runnable {
}
