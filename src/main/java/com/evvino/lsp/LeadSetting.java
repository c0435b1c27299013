/*
 * Persists a flag and a count as strings in shared preferences through App. getNumber falls back
 * to 1 when the stored value is missing or not a number.
 */
package com.evvino.lsp;

import com.evvino.application.App;

public class LeadSetting
{
    private static final String ENABLE_KEY = "Lead_Setting_Enable";
    private static final String NUMBER_KEY = "Lead_Setting_Number";

    public static void setEnable(boolean ok)
    {
        App.writeSharedPreferencesString(ENABLE_KEY, ok ? "true" : "false");
    }

    public static boolean getEnable()
    {
        // Any stored text other than exactly "true" reads as false.
        return App.readSharedPreferencesString(ENABLE_KEY).equals("true");
    }

    public static void setNumber(int n)
    {
        App.writeSharedPreferencesString(NUMBER_KEY, n + "");
    }

    public static int getNumber()
    {
        try
        {
            // Any parse failure, including an empty string, gives 1.
            return Integer.parseInt(App.readSharedPreferencesString(NUMBER_KEY));
        }
        catch (Exception ex){
            return 1;
        }

    }
}
