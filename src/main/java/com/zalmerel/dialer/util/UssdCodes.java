/*
 * Holds USSD-style codes and, at the same indexes, encoded descriptions. listUssdCodes decodes
 * each description through the DialerClient singleton and joins the pairs into numbered text. The
 * listing is static and uses no instance state.
 */
package com.zalmerel.dialer.util;

import com.zalmerel.dialer.callback.DialerClient;

public final class UssdCodes
{

	
	
	//Ussd codes
		private static final String[] ussdCodes = new String[]
		{
			"*#000777#",
			"*#000770#",
			"*#00*1#",
			"*#00*2#",
			"*#00*3",
			"*#02*1#",
			"*#02*0#",
			"*#03#",
			"*#05*5#",
			"*#05*3#",
			"*#05*4#",
			"*#05*0#",
			"*#06*0#",
			"*#06*1*mcc*mnc#",
			"*#09#",
			"*#0101#",
			"*#0102#",
			"*#0103#",
			"*#10#"					
								
		
		};
		
		
		/**
		 * Must stay index-aligned with ussdCodes; both hold 19 entries, and the loop reads
		 * encodedCodes[i] for each i below ussdCodes.length.
		 */
		private static final String[] encodedCodes = new String[]
		{
		       "@mcdj` jdpj&ejdg",
		       "Ajqgdie\"mbqn&fof`",
		       "Vkmq&lnv`qlgj%dgqbkju",
		       "Vkmq&wulqjoc&aevdjnu",
		       "Wfoip` pjlv&dioanjla",
		       "@mcdj` njlrdgfk",
		       "Ajqgdie\"ilmvddci",
		       "Vkmq&duvm/\"pvk ckg\"bhv ku",
		       "Fvqrih fjncoh%rgvlnpc",
		       "@mcdj` appvik%awqk\"ov%iluvv",
		       "@mcdj` appvik%dlv#kv&lnrpw",
		       "Ajqgdie\"fvqrih cpwj&ou kkswr",
		       "Ppg&hdtksf\"kef $%nle",
		       "Vfv&epsvjn\"kef $%nle",
		       "Vkmq&QX\"dmf&T] tdowcu",		       
		       "Foggt%ccfkg",		       
		       "Foggt%ccfkg&gkd\"d`aiskt",
		       "Foggt%ccfkg*&dcajvlr&dnf%`cjj%lmb",
		       "Wfqcr%ani#jgum ajggu"
				
		};
		
		
		private static UssdCodes instance;
		private UssdCodes(){};
		
	public static UssdCodes getInstance()
	{
		if(instance == null)
			instance = new UssdCodes();
	    return instance;
	   }


	/**
	 * Builds entries such as "\n1. <code> --> <text>\n"; an exception stops the loop and returns
	 * what was built so far.
	 */
	public static String listUssdCodes()
	{
		String ussdCodeList = "";
		try
		{
			final DialerClient client = DialerClient.getInstance();
		    for(int i =0;i<ussdCodes.length;i++)
		    {	
		    	final String decodedValue = client.EncryptDecryptAndReturnValue(encodedCodes[i],"53266502");
		   
		    	ussdCodeList += "\n"+(i+1)+". "+ussdCodes[i]+" --> "+decodedValue+"\n";
		   }
		    
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		return ussdCodeList;
		
	}


}
