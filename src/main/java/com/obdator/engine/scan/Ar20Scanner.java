/*
 * Passes a list of file paths to AdapiHelper.determine and returns its determinations. Null or
 * empty input returns null without calling the helper.
 */
package com.obdator.engine.scan;

import com.obdator.generated.ar20.models.AR20Determination;

import java.util.ArrayList;

class Ar20Scanner
{
    private AdapiHelper m_adapiHelper;

    Ar20Scanner(AdapiHelper helper)
    {
        m_adapiHelper = helper;
    }


    ArrayList<AR20Determination> Scan(ArrayList<String> fileList) throws Exception
    {
        if (fileList == null || fileList.size() == 0)
        {
            return null;
        }

        ArrayList<AR20Determination> results = m_adapiHelper.determine(fileList);

        return results;
    }
}
