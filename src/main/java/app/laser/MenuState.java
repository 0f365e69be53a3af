/*
 * Holds the recognised display state, plus two pure helpers: one reads a status line, the other
 * explains a function letter. LaserController uses matchOffset to find which function set a line
 * shows and where its marker is, and uses describe for the hint under the value.
 */
package app.laser;

/**
 * État du menu affiché par le laser : jeu de fonctions reconnu, position du marqueur et valeurs.
 */
public final class MenuState {
/**
 * Elapsed-realtime time of the last update that found a marker, checked against the 1250 ms
 * timeout.
 */
public long lastUpdate;
public int index;
public String code;
public String text;

/**
 * Compare la ligne reçue au jeu de fonctions : -2 si elle ne correspond pas, sinon l'index de la
 * seule lettre masquée (le marqueur), ou -1 s'il n'y en a aucune.
 */
public static int matchOffset(final String line, final String pattern) {
// A line shorter than the pattern never matches; a longer line is compared only over the pattern's
// length.
if (line.length() >= pattern.length()) {
int marker = -1;
for (int k = 0; k < pattern.length(); k++) {
final char expected = pattern.charAt(k);
// A pattern space accepts any character. A differing character is allowed only if it is a space,
// and only once. For example, "MA D" against "MALD" returns 2, while "M  D" returns -2.
if (expected != ' ' && line.charAt(k) != expected) {
if (line.charAt(k) != ' ' || marker >= 0)
return -2;
marker = k;
}
}
return marker;
}
return -2;
}

/** Texte d'aide pour une fonction du laser. */
public static String describe(final char function, final boolean settings) {
switch (function) {
case 'A':
// Only the levelling help differs between the settings menu and the main set.
if (settings)
return "Définit le nivellement automatique au démarrage du laser.";
return "Choisit les axes nivelés automatiquement pour la session en cours.";
case 'B':
return "Détermine si le faisceau clignote ou reste éteint pendant le nivellement.";
case 'D':
return "Chaque niveau ajoute 100 tr/min. Le niveau 0 immobilise le rotor.";
case 'E':
return "Seuil de correction du nivellement. Le niveau 1 est le plus sensible.";
case 'W':
return "Rétablit les paramètres d’usine. Les réglages personnalisés seraient perdus.";
case 'J':
return "Aucune fonction affectée sur ce modèle.";
case 'K':
return "Commande la liaison radio du laser. La désactiver peut couper la télécommande.";
case 'L':
return "Règle la puissance lumineuse du faisceau. Le niveau 5 est le maximum.";
case 'M':
return "Adapte le signal lumineux au type de mesure et au capteur utilisé.";
case 'R':
return "Surveillance automatique de la direction, non utilisée sur ce modèle.";
case 'S':
return "Menu de service réservé au personnel de maintenance autorisé.";
case 'T':
return "Interrompt le faisceau en cas de choc. Cette fonction dépend du nivellement automatique.";
default:
return "Menu / OK pour régler. Maintenez 5 s pour les paramètres de l’appareil.";
}
}
}
