/*
 * Lists supported countries, each carrying its two-letter and three-letter ISO 3166-1 codes. A
 * country can be looked up by either code, with a caller-given fallback. A country can also be
 * mapped from a JMLanguage constant or language code; only a few Asian languages map to countries
 * other than USA.
 */
package com.cyrelix.lib.core;

/**
 * A list of countries supported by JMLib
 * 
 */
public enum JMCountry
{
	USA		("US", 		"USA"),
	Korea	("KR", 		"KOR"),
	China	("CN", 		"CHN"),
	Taiwan	("TW", 		"TWN"),
	Japan	("JP", 		"JPN"),
	Thailand("TH", 		"THA"),
	ZZ		("ZZ", 		"ZZZ"),
	
	Argentina	("AR", 		"ARG"),
	Austria		("AT", 		"AUT"),
	Australia	("AU", 		"AUS"),
	Bangladesh	("BD", 		"BGD"),
	Belgium		("BE", 		"BEL"),
	Bulgaria	("BG", 		"BGR"),
	Brazil		("BR", 		"BRA"),
	Canada		("CA", 		"CAN"),
	Switzerland	("CH", 		"CHE"),
	Chile		("CL", 		"CHL"),
	Cuba		("CU", 		"CUB"),
	Czech		("CZ", 		"CZE"),
	Germany		("DE", 		"DEU"),
	Denmark		("DK", 		"DNK"),
	Egypt		("EG", 		"EGY"),
	Spain		("ES", 		"ESP"),
	Finland		("FI", 		"FIN"),
	France		("FR", 		"FRA"),
	England		("GB", 		"GBR"),
	Ghana		("GH", 		"GHA"),
	Greece		("GR", 		"GRC"),
	HongKong	("HK", 		"HKG"),
	Indonesia	("ID", 		"IDN"),
	Ireland		("IE", 		"IRL"),
	Israel		("IL", 		"ISR"),
	India		("IN", 		"IND"),
	Iraq		("IQ", 		"IRQ"),
	Iran		("IR", 		"IRN"),
	Iceland		("IS", 		"ISL"),
	Italy		("IT", 		"ITA"),
	Jordan		("JO", 		"JOR"),
	Kuwait		("KW", 		"KWT"),
	SriLanka	("LK", 		"LKA"),
	Monaco		("MC", 		"MCO"),
	Myanmar		("MM", 		"MMR"),
	Mongolia	("MN", 		"MNG"),
	Macao		("MO", 		"MAC"),
	Mexico		("MX", 		"MEX"),
	Malaysia	("MY", 		"MYS"),
	Netherlands	("NL", 		"NLD"),
	Norway		("NO", 		"NOR"),
	NewZealand	("NZ", 		"NZL"),
	Philippines	("PH", 		"PHL"),
	Poland		("PL", 		"POL"),
	Portugal	("PT", 		"PRT"),
	Romania		("RO", 		"ROU"),
	Russia		("RU", 		"RUS"),
	SaudiArabia	("SA", 		"SAU"),
	Sweden		("SE", 		"SWE"),
	Singapore	("SG", 		"SGP"),
	Slovakia	("SK", 		"SVK"),
	Swaziland	("SZ", 		"SWZ"),
	Turkey		("TR", 		"TUR"),
	Ukraine		("UA", 		"UKR"),
	Uruguay		("UY", 		"URY"),
	Uzbekistan	("UZ", 		"UZB"),
	VietNam		("VN", 		"VNM"),
	SouthAfrica	("ZA", 		"ZAF"),
	
	;

	//
	// Member Data
	//
	private	String[]	mISO_3166_1;
	
	/**
	 * The first code given is the two-letter one returned by getISOCode; the second is the
	 * three-letter one, and both are matched by getValue.
	 */
	JMCountry(String... country_code)
	{
		mISO_3166_1 = country_code;
	}
	
	public String getISOCode()
	{
		return mISO_3166_1[0];
	}
	
	/**
	 * Does a case-sensitive exact match of value against every code, so "KR" and "KOR" both give
	 * Korea but "kr" falls back to defaultCountry. A null value makes compareTo throw; the catch
	 * turns that into defaultCountry. Once a match is found, each later constant still has its
	 * first code compared before the inner loop breaks.
	 */
	public static JMCountry getValue(String value, JMCountry defaultCountry)
	{
		JMCountry ret = null;
		
		try
		{
			JMCountry[]	values = JMCountry.values();
			
			for(int i = 0; i < values.length; i++)
			{
				for(int j = 0; j < values[i].mISO_3166_1.length; j++)
				{
					if( values[i].mISO_3166_1[j].compareTo(value) == 0 )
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
			ret = defaultCountry;
		}
		
		// No match leaves ret null, so the fallback is returned.
		return ret != null ? ret : defaultCountry;
	}
	
	/**
	 * The string is first resolved through JMLanguage.getValue, defaulting to English; for example
	 * "ko-KR" gives Korean and then Korea, while an unknown code ends at USA.
	 */
	public static JMCountry getFromLanguage(String language)
	{
		return getFromLanguage(JMLanguage.getValue(language, JMLanguage.English));
	}
	
	/**
	 * Any language without a case here, such as English or ZZ, keeps the USA default; Chinese and
	 * Chinese_Simplified both give China.
	 */
	public static JMCountry getFromLanguage(JMLanguage language)
	{
		JMCountry	ret = JMCountry.USA;
		
		switch(language)
		{
			case Korean:
			{
				ret	= Korea;
			}
			break;
			
			case Chinese_Simplified:
			{
				ret = China;
			}
			break;
			
			case Chinese_Taiwan:
			{
				ret = Taiwan;
			}
			break;
			
				
			case Chinese:
			{
				ret = China;
			}
			break;
			
			case Japanese:
			{
				ret = Japan;
			}
			break;
			
			case Thai:
			{
				ret = Thailand;
			}
			break;
		}
		
		
		return ret;
	}
}
