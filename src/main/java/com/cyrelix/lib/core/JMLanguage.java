/*
 * Lists supported languages, each with one or more language codes. A language can be looked up by
 * code with a fallback, or derived from a JMCountry constant or code.
 */
package com.cyrelix.lib.core;

public enum JMLanguage
{
	English			("en"),
	Korean			("ko", 				"kor",				"ko-KR"),
	Chinese_Simplified("zh-CN"),
	Chinese_Taiwan	("zh-TW"),
	Chinese			("zh",				"zh-CN",			"zh-TW"),
	Japanese		("ja"),
	Thai			("th",				"tha"),
	ZZ				("zz"),
	;
	
	//
	// Member Data
	//
	private	String[]	mISO_639_1;
	
	/**
	 * The first code is the one getISOCode returns; any further codes are accepted aliases for
	 * lookup.
	 */
	JMLanguage(String... language_code)
	{
		mISO_639_1 = language_code;
	}
	
	public String getISOCode()
	{
		return mISO_639_1[0];
	}
	
	/**
	 * After a match, each later constant has only its first code compared, and an equal one
	 * replaces the result. So "zh-CN" yields Chinese_Simplified; Chinese's own "zh-CN" alias is
	 * never reached.
	 */
	public static JMLanguage getValue(String value, JMLanguage defaultLanguage)
	{
		JMLanguage ret = null;
		
		try
		{
			JMLanguage[]	values = JMLanguage.values();
			
			for(int i = 0; i < values.length; i++)
			{
				for(int j = 0; j < values[i].mISO_639_1.length; j++)
				{
					if( values[i].mISO_639_1[j].compareTo(value) == 0 )
					{
						ret = values[i];
						break;
					}
					
					if( ret != null )
					{
						break;
					}
				}
			}
		}
		catch(Throwable t)
		{
			ret = defaultLanguage;
		}
		
		return ret != null ? ret : defaultLanguage;
	}
	
	public static JMLanguage getFromCountry(String country)
	{
		return getFromCountry(JMCountry.getValue(country, JMCountry.USA));
	}
	
	/**
	 * Countries with no case here, such as USA or France, give English.
	 */
	public static JMLanguage getFromCountry(JMCountry country)
	{
		JMLanguage	ret = JMLanguage.English;
		
		switch(country)
		{
			case Korea:
			{
				ret	= Korean;
			}
			break;
			
			case China:
			{
				ret = Chinese_Simplified;
			}
			break;

			case Taiwan:
			{
				ret = Chinese_Taiwan;
			}
			break;
			
			case Japan:
			{
				ret = Japanese;
			}
			break;
			
			case Thailand:
			{
				ret = Thai;
			}
			break;
		}
		
		
		return ret;
	}
}
