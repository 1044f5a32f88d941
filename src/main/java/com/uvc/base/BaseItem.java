// An item of a module's base list (a record the panels list and open). The mail controller keeps
// an array of them; nothing in this project reads a member of it yet.
package com.uvc.base;

public class BaseItem {
}
