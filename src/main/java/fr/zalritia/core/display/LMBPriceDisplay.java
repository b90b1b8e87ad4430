/*
 * Formats BigDecimal prices as text using configuration read through MappingManager on each call:
 * the number of decimals, and whether the currency abbreviation goes before or after the amount.
 */
package fr.zalritia.core.display;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LMBPriceDisplay {
	private final static String SPACE = " ";
	
	/**
	 * Returns the CURRENT_DEVISE_SYMBOLE setting, while the next method returns
	 * CURRENT_DEVISE_ABREV; the price helpers below use only the latter.
	 */
	public static String getDisplayableTextDevise(){
		MappingManager mappingManager = new MappingManager();
		return mappingManager.getVariableValue(RoverCashConfig.Variables.CURRENT_DEVISE_SYMBOLE);
	}
	
	public static String getDisplayableSymboleDevise(){

		MappingManager mappingManager = new MappingManager();
		return mappingManager.getVariableValue(RoverCashConfig.Variables.CURRENT_DEVISE_ABREV);
	}
	
	public static String getDisplayablePriceWithDevise(BigDecimal price){

		MappingManager mappingManager = new MappingManager();
		boolean symboleAfter = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_ABREV_AFTER_PRICE);

		String priceString = getDisplayableSimplePrice(price);
		
		String deviseSym = getDisplayableSymboleDevise();
		
		if(symboleAfter){
			return priceString+SPACE+deviseSym;
		}else{
			return deviseSym+SPACE+priceString;
		}
	}
	
	public static String getDisplayableSimplePrice(BigDecimal price){

		MappingManager mappingManager = new MappingManager();
		int nbDec = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_NB_DECIMALS);

		// Rounds half up to the configured number of decimals and prints without an exponent: with
		// 2 decimals, 12.345 gives 12.35 and 5 gives 5.00.
		return price.setScale(nbDec, RoundingMode.HALF_UP).toPlainString();
	}

	public static int getScaleIntValue(){

		MappingManager mappingManager = new MappingManager();
		return mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_NB_DECIMALS);
	}

}
