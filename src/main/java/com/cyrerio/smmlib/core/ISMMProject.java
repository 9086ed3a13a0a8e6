package com.cyrerio.smmlib.core;

import com.neovisionaries.i18n.LocaleCode;

import java.util.Date;

/**
 * The app as SMM_Tool_App's project (Android_App implements it).
 */
public interface ISMMProject {
    public LocaleCode getLocaleCode();

    public String format(String format, Object... args);

    public Date parseFromDateTimeFormat(String dateTime) throws Exception;
}
