/*
 * Instance method delegating file-path validation to the static Utils helper.
 */
package com.obdator.engine.utilslib;

public class UtilsWrapper
{
    public boolean isValidFilepath( final String filepath )
    {
        return Utils.isValidFilepath( filepath );
    }
}
