package fr.alladex.PhotoClient.tools;

/**
 * Classe permettant de representer des octets sous forme hexadecimale
 */
public final class HexTools {

	/**
	 * Classe qui ne doit pas être instanciée
	 */
	private HexTools() {
	}

	/**
	 * Permet d'obtenir la representation hexadecimale d'un tableau d'octets
	 * @param buffer Les octets à convertir
	 * @param separateur Le texte placé entre deux octets, ou null pour aucun
	 * @return String : Deux chiffres hexadecimaux par octet
	 */
	public static String bufferToHexString(byte[] buffer, String separateur) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			if ((i > 0) && (separateur != null)) {
				sb.append(separateur);
			}
			// Masking with 0xff maps a negative byte to 0..255, so -1 gives "ff", not a
			// sign-extended value; %02x pads 10 to "0a".
			sb.append(String.format("%02x", buffer[i] & 0xff));
		}
		return sb.toString();
	}

}
