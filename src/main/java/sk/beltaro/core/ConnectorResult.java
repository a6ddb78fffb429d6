/*
 * Outcome codes for connector operations. In this document only LoginToServer uses them, and it
 * returns just Success or Disconnected, with the reason carried as message text.
 */
package sk.beltaro.core;

public enum ConnectorResult {
	/// <summary>Neznáme, nenastaveny výsledok operacie.</summary>
	Unknow,
	/// <summary>Pripojenie k serveru úspesné.</summary>
	Connected,
	/// <summary>Neúspesný pokus o pripojenie k serveru.</summary>
	Disconnected,
	/// <summary>Zadaný neplatný kód.</summary>
	WrongCredentials,
	/// <summary>Pristup zamietnutý. Zariadenie nie je splnomocnené na tuto operáciu.</summary>
	AccessDenied,
	/// <summary>Vypršal limit operácie.</summary>
	Timeout,
	/// <summary>Neznáma chyba.</summary>
	Error,
	/// <summary>Uspesné spracovanu operáciu.</summary>
	Success
}
