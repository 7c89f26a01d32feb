package com.cytavex.android.wizard.apihelper;

public interface OnInstalledPackaged {

    /**
     * This is called when a package has been installed
     *
     * @param PackageName the name of the installed package
     * @param returnCode  the result code of the installation
     */
    public void packageInstalled(String PackageName, int returnCode);

}
