/*
 * Parser contract for the executable's response file: AbstractFileBasedBank calls
 * parseResponseFile, then logResponseFile, then copies the getters into AuthorizationData.
 */
package ru.vallera.pos.bank.filebased;

import java.util.List;

import ru.vallera.pos.bank.datastruct.BankCard;

/**
 * Interface for ResponseFile that containing parse logic
 */
public interface ResponseData {
	
	ResponseData parseResponseFile(List<String> responseFileContent);
	
	String getMessage();
	
	String getResponseCode();
	
	String getAuthCode();
	
	String getTerminalId();
	
	BankCard getBankCard();
	
	boolean isSuccessful();
	
	ResponseData logResponseFile();
	String getRefNumber();

}
