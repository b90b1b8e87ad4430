package fr.zalritia.datas.display;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Pair;

import fr.zalritia.datas.LMBLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe helper d'utilitaires pour l'affichage et l'interface utilisateur.
 *
 */
public class DisplayUtils {

	/**
	 * Permet d'abreger un texte pour que le debut et la fin soit visible pour l'utilisateur.
	 * @param input       Le texte a abreger.
	 * @param maxCharsMax Le nombre maximum de caracteres que doit comporter la chaine finale. L'abreviation se fera entre
	 *                    debut et fin avec {@literal "..."}. Au minimum, le nombre de caractere possible est de 5. En deca, la chaine
	 *                    initiale est retournée.
	 * @return :
	 *              <br>La valeur entree s'il s'agit d'une chaine nulle ou vide
	 *              <br>La valeur entree si son nombre de caractere est inferieur a celui defini
	 *              <br>Une chaine composee du maximum de caractere definit de texte, tronque au centre et abrege au centre par
	 *              ...
	 */
	public static String mimifyWithLmbRule(String input, int maxCharsMax) {
		try {
			// Checks run in this order: blank text, text shorter than maxCharsMax, then a maximum
			// below 5. Each returns the input unchanged. A text of exactly maxCharsMax characters
			// is still shortened.
			if (StringUtils.isBlank(input)) {
				return input;
			} else if (input.length() < maxCharsMax) {
				return input;
			} else if (maxCharsMax < 5) {
				return input;
			} else {
				// With maxCharsMax 10, nbPart is 3, so the result is 4 leading characters, "..."
				// and 3 trailing ones, 10 in all. An odd maximum gives one character less (11 also
				// yields 10). A maximum of 5 gives the first character plus "...".
				int nbPart = maxCharsMax / 2 - 2; //2 pour "..."
				String retour = input.substring(0, nbPart + 1) + "..." + input.substring(input.length() - nbPart, input.length());
				return retour;
			}
		} catch (Exception e) {
			// Any failure is logged and the input is returned unchanged.
			LMBLog.exception("Exception", e.getMessage(), e);
		}

		return input;
	}

	/**
	 * Permet d'abreger et de rendre en deux lignes un texte trop long pour etre affiche sur une seule ligne. La deuxieme
	 * ligne est abregee conformement a la regle definit {@link DisplayUtils#mimifyWithLmbRule(String, int)}.
	 * @return : Une paire de chaine <br>
	 *         Premiere chaine: contient les {@code maxCharsByLine} premiers caracteres de la chaine initiale.
	 *         <br>
	 *         Deuxieme chaine: contient les caracteres restants (moins les {@code maxCharsByLine} premiers), tronques et
	 *         abreges conformement a la regle {@link DisplayUtils#mimifyWithLmbRule(String, int)}
	 */
	public static Pair<String, String> writeOnTwoLines(String input, int maxCharsByLine) {
		Pair<String, String> retour;


		try {
			// The guard cases are the same as in mimifyWithLmbRule. They put the whole input on
			// the first line, with no newline, and leave the second line empty.
			if (StringUtils.isBlank(input)) {
				retour = new Pair<String, String>(input, "");
			} else if (input.length() < maxCharsByLine) {
				retour = new Pair<String, String>(input, "");
			} else if (maxCharsByLine < 5) {
				retour = new Pair<String, String>(input, "");
			} else {
				// With maxCharsByLine 10 and a 25-character text, the first line is characters 0-9
				// plus a newline. The remaining 15 are shortened to 4 + "..." + 3. A remainder
				// under 10 characters is kept whole.
				String secondLine = mimifyWithLmbRule(input.substring(maxCharsByLine, input.length()), maxCharsByLine);
				String firstLine = input.substring(0, maxCharsByLine) + "\n";
				retour = new Pair<String, String>(firstLine, secondLine);

				return retour;
			}
		} catch (Exception e) {
			LMBLog.exception("Exception", e.getMessage(), e);
			// On failure the whole input goes on the first line.
			retour = new Pair<String, String>(input, "");
		}


		return retour;
	}

	/**
	 * Permet d'abreger et de rendre en deux lignes un texte trop long pour etre affiche sur une seule ligne. La deuxieme
	 * ligne est abregee conformement a la regle definit {@link DisplayUtils#mimifyWithLmbRule(String, int)}.
	 *
	 * @return : Une paire de chaine <br>
	 * Premiere chaine: contient les {@code maxCharsByLine} premiers caracteres de la chaine initiale.
	 * <br>
	 * Deuxieme chaine: contient les caracteres restants (moins les {@code maxCharsByLine} premiers), tronques et
	 * abreges conformement a la regle {@link DisplayUtils#mimifyWithLmbRule(String, int)}
	 */
	public static Pair<String, String> writeOnTwoLines(String input, int maxCharsByLine, int maxLineLenght) {
		Pair<String, String> retour;
		//On retourne une paire comprenant (1ère chaine) le debut de la chaine en entree
		//et (2eme chaine) la fin (abregee) de la chaine en entree

		try {
			//Cas limites, comme précédemment
			if (StringUtils.isBlank(input)) {
				retour = new Pair<String, String>(input, "");
			} else if (input.length() < maxCharsByLine) {
				retour = new Pair<String, String>(input, "");
			} else if (maxCharsByLine < 5) {
				retour = new Pair<String, String>(input, "");
			} else {
				//On essaie de couper la premiere ligne sur un mot entier
				String secondLine = "";
				String firstLine = "";

				//On ne fait cette gestion de mot que si le texte ne depasse pas maxLineLenght caracteres
				if(input.length() <= maxLineLenght){
					//On découpe sur les espaces
					String[] splited = input.split(" ");
					// The fit test does not count the separating space, so the first line can
					// reach exactly maxCharsByLine characters. With maxCharsByLine 8 and
					// maxLineLenght 16, "abc de fghij kl" keeps "abc de" (6), cpt ends at 1, and
					// "fghij kl" (8) becomes the second line.
					int cpt = 0;

					//A partir du premier mot
					for(int i=0; i<splited.length; i++){
						//On vérifie pour chaque mot si l'ajouter permet de rester en dessous de maxCharsByLine
						if((firstLine.length()+splited[i].length()) < maxCharsByLine){
							//S'il n'y avait rien avant...
							if(firstLine.length() == 0){
								//Le mot courant devient le debut de la ligne
								firstLine = splited[i];
							}
							//Sinon...
							else {
								//On ajoute le mot courant precede d'un espace
								firstLine += " " + splited[i];
							}
							//On garde l'indice du dernier mot retenu
							cpt = i;
						}
					}
					//On complete la premiere ligne avec des espaces jusqu'a maxLineLenght
					int FLlenght = firstLine.length();
					// The first line is padded to a fixed width of maxLineLenght. Nothing is added
					// if it is already that long.
					for(int i=FLlenght; i<maxLineLenght; i++)
						firstLine += " ";
					firstLine += "\n";

					//Les mots suivant le dernier mot retenu forment la deuxieme ligne
					for(int i=(cpt+1); i<splited.length; i++){
						if(secondLine.length() == 0){
							secondLine = splited[i];
						}else {
							secondLine += " " + splited[i];
						}
					}

					//Si la deuxieme ligne est trop longue, on l'abandonne
					if(secondLine.length() > maxCharsByLine){
						// A second line longer than maxCharsByLine is dropped here so that the
						// fallback below cuts by characters instead.
						secondLine = "";
					}
				}

				//Si la deuxieme ligne est vide, on abrege le texte comme sans la gestion des mots
				if(secondLine.length() == 0 ){
					// Reached when the text exceeds maxLineLenght or when the word cut left no
					// second line. The first line is then the first maxCharsByLine characters,
					// padded to maxLineLenght.
					secondLine = mimifyWithLmbRule(input.substring(maxCharsByLine, input.length()), maxCharsByLine);

					//On complete la premiere ligne avec des espaces jusqu'a maxLineLenght
					String filler = "";
					for(int i=maxCharsByLine; i<maxLineLenght; i++)
						filler += " ";
					firstLine = input.substring(0, maxCharsByLine) + filler + "\n";
				}

				//Dans tout les cas, on retourne
				retour = new Pair<String, String>(firstLine, secondLine);


				return retour;
			}
		} catch (Exception e) {
			LMBLog.exception("Exception", e.getMessage(), e);
			retour = new Pair<String, String>(input, "");
		}


		return retour;
	}

	/**
	 * Permet de concatener deux chaines représentant des références.
	 */
	public static String concatRefs(String primary, String secondary) {
		// Only whole-string equality is checked, so primary "A;B" with secondary "B" gives
		// "A;B;B". A blank primary yields secondary, or "" when both are blank. A blank secondary
		// leaves primary as it is.
		if (StringUtils.isNotBlank(primary) && StringUtils.isNotBlank(secondary)) {
			if (!primary.equals(secondary)) {
				// Si la nouvelle ref n'est pas deja presente, on l'ajoute
				primary += ";" + secondary;
			}
		} else if (!StringUtils.isNotBlank(primary)) {
			if (StringUtils.isNotBlank(secondary)) {
				primary = secondary;
			} else {
				primary = "";
			}
		}

		return primary;
	}

	/**
	 * Permet d'afficher une floattante sans decimales lorsqu'elle est entiere.
	 */
	public static String formatFloat(float quantite) {
		String result;
		// 3.0f gives "3" and 2.5f gives "2.5". The int cast saturates, so values beyond int range
		// such as 3e9f fail the test and keep the float form "3.0E9".
		if ((quantite == (int) quantite)) {//Test de presence de decimales : 1 ou 1.0
			result = String.format("%s", (int) quantite);
		} else {
			result = String.format("%s", quantite);
		}
		return result;
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, where 1 dp equals 1 px. At 480 dpi the factor is 3, so
		// 10 dp gives 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
}
