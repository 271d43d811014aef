/* Part of the Microsoft Live SDK stand-in (see LiveServer): what an upload does with an item of the same name. */
package com.microsoft.live;

public enum OverwriteOption {
    Overwrite, DoNotOverwrite, Rename
}
