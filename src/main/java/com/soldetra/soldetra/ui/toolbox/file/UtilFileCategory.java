package com.soldetra.soldetra.ui.toolbox.file;

public class UtilFileCategory {

    public enum SortMethod {
        dateNew, nameUp, nameDown
    }
}
