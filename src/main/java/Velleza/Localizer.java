/*
 * Maps integer message keys to user-interface text in one of six languages chosen from a locale
 * string. Each public key field takes the next value of a counter during construction, so keys run
 * from 0 upward in declaration order and double as positions in every language's string array. The
 * constructor picks the language once, from its argument or the device locale property, and
 * creates the matching bundle; getString then indexes that bundle's array directly. Keys are
 * instance fields, so callers read them from the same Localizer they query, as in
 * texts.getString(texts.cancelLabel).
 */
package Velleza;

import java.util.Calendar;

//**************************************************************************//
// LOCALIZING STRINGS CLASS
//**************************************************************************//

public class Localizer {
	private int nextIndex = 0;

	/**
	 * The order of these keys is the contract with the bundles: inserting, removing or moving one
	 * shifts every later index, so the same change must be made at the same position in all six
	 * string arrays.
	 */
	public int companyName = nextIndex++;
	public int copyright = nextIndex++;
	/**
	 * Used as the title of both forms in this package.
	 */
	public int appTitle = nextIndex++;
	public int exitLabel = nextIndex++;
	public int aboutLabel = nextIndex++;
	/**
	 * Label of the Back command on the image form.
	 */
	public int backLabel = nextIndex++;
	/**
	 * Label of the cancel command on the connection progress form.
	 */
	public int cancelLabel = nextIndex++;
	public int viewLabel = nextIndex++;
	public int updateLabel = nextIndex++;
	public int groupsLabel = nextIndex++;
	public int selectLabel = nextIndex++;
	public int addFavouriteLabel = nextIndex++;
	public int removeFavouriteLabel = nextIndex++;
	public int selectedGroupLabel = nextIndex++;
	public int emptyContentText = nextIndex++;
	public int aboutAppLabel = nextIndex++;
	public int groupsListText = nextIndex++;
	public int favouritesLabel = nextIndex++;
	public int addedToFavouritesText = nextIndex++;
	public int alreadyInFavouritesText = nextIndex++;
	public int removedFromFavouritesText = nextIndex++;
	/**
	 * Becomes the label of the message item on the progress form, with a colon appended.
	 */
	public int connectingLabel = nextIndex++;
	/**
	 * Ticker text of the progress form.
	 */
	public int communicationText = nextIndex++;
	public int updateServerText = nextIndex++;
	public int needsNetworkText = nextIndex++;
	public int updatingDataText = nextIndex++;
	public int updateCompletedText = nextIndex++;
	public int noUpdateText = nextIndex++;
	public int updateErrorText = nextIndex++;
	/**
	 * Appended on a new line after the target message on the progress form.
	 */
	public int pleaseWaitText = nextIndex++;
	public int cancelledText = nextIndex++;
	public int communicationErrorText = nextIndex++;
	public int warningLabel = nextIndex++;
	public int vehicleWarningText = nextIndex++;
	/**
	 * Last key, 34; any bundle array with fewer entries than the keys throws
	 * ArrayIndexOutOfBoundsException when the missing entry is looked up.
	 */
	public int subscriptionExpiredText = nextIndex++;

	/**
	 * Two-letter lower-case language code actually in use; it becomes "en" whenever the English
	 * fallback is chosen.
	 */
	private String locale = "";

	/**
	 * Set only by setLocale, which only the constructors call, so it stays fixed for the object's
	 * life.
	 */
	private LanguageBundle bundle;

	/**
	 * Picks the bundle from the first two letters of lang, ignoring case. A missing lang, as a
	 * null microedition.locale property, or one shorter than two letters selects English.
	 */
	private void setLocale(String lang) {
		if (lang == null || lang.length() < 2) lang = "en";
		// Examples: "pt-BR" gives locale "pt" and the Portuguese bundle; "DE" gives "de" and
		// German; "ja-JP" falls to the final branch, which resets locale to "en".
		locale = lang.substring(0, 2).toLowerCase();
		// Matching is on the prefix only, so anything after the first two letters, such as a
		// region, is ignored.
		if (lang.toLowerCase().startsWith("pt")) {
			bundle = new PortugueseBundle();
		} else if (lang.toLowerCase().startsWith("en")) {
			bundle = new EnglishBundle();
		} else if (lang.toLowerCase().startsWith("fr")) {
			bundle = new FrenchBundle();
		} else if (lang.toLowerCase().startsWith("es")) {
			bundle = new SpanishBundle();
		} else if (lang.toLowerCase().startsWith("it")) {
			bundle = new ItalianBundle();
		} else if (lang.toLowerCase().startsWith("de")) {
			bundle = new GermanBundle();
		} else {
			// The default language is English
			locale = "en";
			bundle = new EnglishBundle();
		}
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Uses lang as given instead of the device setting; setLocale decides how it is read.
	 */
	public Localizer(String lang) {
		setLocale(lang);
	}

	public Localizer() {
		// Reads the microedition.locale system property, which MIDP devices use for the current
		// locale, such as "en-US"; System.getProperty gives null when it is not defined, and
		// setLocale then selects English.
		setLocale(System.getProperty("microedition.locale"));
	}

	public String getString(int index) {
		// Delegates straight to the bundle; an index outside the key range throws
		// ArrayIndexOutOfBoundsException rather than returning a default.
		return bundle.getString(index);
	}

	/**
	 * Holds the array a subclass hands over; strings is null until the subclass constructor body
	 * runs, and this class has no constructor of its own to fill it.
	 */
	private abstract class LanguageBundle {
		protected String[] strings;

		/**
		 * Final so every language looks up text by the same plain array index.
		 */
		public final String getString(int index) {
			return strings[index];
		}
	}

	/**
	 * German text, one entry per key in key order.
	 */
	private class GermanBundle extends LanguageBundle {
		protected final String[] localeStrings = {
				"Example Mobile Ltd",

				"Copyright (C) 2004-" + Calendar.getInstance().get(Calendar.YEAR),

				"Velleza",

				"Ausgang",

				"\u00dcber...",

				"R\u00fcckseite",

				"L\u00f6schen",

				"Ansicht",

				"Update",

				"Gruppen...",

				"Auserw\u00e4hlt",

				"Addieren Lieblinge",

				"Entf. Liebling",

				"W\u00e4hlte die Gruppe vor",

				"Leerer Inhalt...\nF\u00fcgen sie links mit dem befehl\n'Addieren Lieblinge' hinzu",

				"\u00dcber die Anwendung",

				"Gruppen Liste - Erhalten sie mehr an www.linkportal.example",

				"Lieblingen",

				"Hinzugef\u00fcgt Lieblingen",

				"Bereits in den Lieblingen",

				"Entfernt von den Lieblingen",

				"Anschlie\u00dfen an",

				"Kommunikation mit dem Internet",

				"Velleza Update Server\nhttp://updates.linkportal.example/",

				"Velleza mu\u00df an das Netz anschlie\u00dfen, um aktualisierte links zu empfangen. Sie k\u00f6nnen mehr links an www.linkportal.example erhalten",

				"Aktualisierung von von Daten",

				"Update f\u00fchrte durch!",

				"Kein Update vorhanden...\nSie k\u00f6nnen es an www.linkportal.example erhalten",

				"Updatest\u00f6rung!",

				"Bitte Wartezeit...",

				"Annulliert!",

				/* communications error */
				"Kommunikationen St\u00f6rung!",

				"WARNING:",

				"Wenn diese Anwendung in einem Tr\u00e4ger verwendet wird, ist es die alleinige Verantwortlichkeit des Treibers, der Erf\u00fcllung aller sicheren Ansteuerbedingungen zu garantieren.",

				"Diese Gruppe Subskription wird ABGELAUFEN!\nSie k\u00f6nnen sie an www.linkportal.example erneuern" };

		public GermanBundle() {
			// Stores a reference to the array itself, not a copy.
			super.strings = localeStrings;
		}
	}

	/**
	 * Italian text, one entry per key in key order.
	 */
	private class ItalianBundle extends LanguageBundle {
		protected final String[] localeStrings = {
				"Example Mobile Ltd",

				"Copyright (C) 2004-" + Calendar.getInstance().get(Calendar.YEAR),

				"Velleza",

				"Uscire",

				"Circa...",

				"Tornare",

				"Annullare",

				"Guardare",

				"Attualizzare",

				"Gruppi...",

				"Selezionare",

				"Aggi. Favoriti",

				"Rim. Favorito",

				"Selezionato il Gruppo",

				"Contenuto vuoto...\nAggiunga i collegamenti con l'ordine 'Aggi. Favoriti'",

				"Circa l'Applicazione",

				"Lista dei Gruppi - Ottenga pi\u00f9 a www.linkportal.example",

				"Favoriti",

				"Aggiunto ai Favoriti",

				"Gi\u00e0 nei Favoriti",

				"Rimosso dai Favoriti",

				"Collegando a",

				"Comunicazione con il Internet",

				"Server d'Attualizzazione Velleza\nhttp://updates.linkportal.example/",

				"Velleza deve collegare alla rete per ricevere i collegamenti attualizzati.\nPotete ottenere pi\u00f9 collegamenti a www.linkportal.example",

				"Attualizzazione dei dati",

				"Attualizzazione completata!",

				"Nessun attualizzazione disponibile...\nPotete ottenerli a www.linkportal.example",

				"Errore della attualizzazione!",

				"Attesa per favore...",

				"Annullato!",

				"Errore di comunicazioni!",

				"AVVERTIMENTO:",

				"Quando questa applicazione \u00e8 usata in un veicolo, \u00e8 la sola responsabilit\u00e0 del conducente di garantire l'adempimento di tutti gli stati di azionamento sicuri.",

				"Questo abbonamento del gruppo si ESTINGUE!\nPotete rinnovarlo a www.linkportal.example" };

		public ItalianBundle() {
			super.strings = localeStrings;
		}
	}

	/**
	 * Spanish text, one entry per key in key order.
	 */
	private class SpanishBundle extends LanguageBundle {
		protected final String[] localeStrings = {
				"Example Mobile Ltd",

				"Copyright (C) 2004-" + Calendar.getInstance().get(Calendar.YEAR),

				"Velleza",

				"Salir",

				"Sobre...",

				"Volver",

				"Cancelar",

				"Ver",

				"Actualizaci\u00f3n",

				"Sites...",

				"Seleccionar",

				"Adic. Favoritos",

				"Remov. Favorito",

				"Seleccion\u00f3 el Grupo",

				"Sin contenido...\nAdicionar links con el comando\n'Adicionar Favoritos'",

				"Sobre la Aplicaci\u00f3n",

				"Lista de Grupos - Usted puede obtener m\u00e1s en www.linkportal.example",

				"Favoritos",

				"Adicionado a los Favoritos",

				"Ya en los Favoritos",

				"Quitado de los Favoritos",

				"Conectando con",

				"Comunicaci\u00f3n con la Internet",

				"Servidor de Actualizaci\u00f3n Velleza\nhttp://updates.linkportal.example/",

				"Velleza necesita conectar con la red para recibir links actualizados.\nUsted puede obtener m\u00e1s links en www.linkportal.example",

				"Actualizando datos",

				"\u00a1Actualizaci\u00f3n terminada!",

				"Ninguna actualizaci\u00f3n disponible...\nUsted puede obtener m\u00e1s en www.linkportal.example",

				"\u00a1Error en la actualizaci\u00f3n!",

				"Aguarde por favor...",

				"\u00a1Cancelado!",

				"Error de comunicaciones!",

				"ATENCI\u00d3N:",

				"Cuando esta aplicaci\u00f3n sea utilizada en un veh\u00edculo, es de la responsabilidad \u00fanica del conductor garantir el cumplimiento de todas las condiciones de seguridad en la conducci\u00f3n.",

				"\u00a1La suscripci\u00f3n deste grupo se ha EXPIRADO!\nUsted puede renovarla en www.linkportal.example" };

		public SpanishBundle() {
			super.strings = localeStrings;
		}
	}

	/**
	 * French text, one entry per key in key order.
	 */
	private class FrenchBundle extends LanguageBundle {
		protected final String[] localeStrings = {
				"Example Mobile Ltd",

				"Copyright (C) 2004-" + Calendar.getInstance().get(Calendar.YEAR),

				"Velleza",

				"Sortir",

				"Sur...",

				"Volver",

				"Annuler",

				"Voir",

				"Actualiser",

				"Groupes...",

				"Choisir",

				"Ajout Favoris",

				"Enlevez Favoris",

				"Choisi le Groupe",

				"Sans contenu...\nAjoutez des liens avec la commande\n'Ajout Favoris'",

				"Sur l'Application",

				"Liste de Groupes - Vous pouvez obtenir plus \u00e0 www.linkportal.example",

				"Favoris",

				"Ajout\u00e9 aux Favoris",

				"D\u00e9j\u00e0 aux Favoris",

				"Enlev\u00e9 des Favoris",

				"Relier \u00e0...",

				"Communication avec l'Internet",

				"Serveur de Actualisations Velleza\nhttp://updates.linkportal.example/",

				"Velleza doit se relier ao r\u00e9seau pour recevoir des liens actualis\u00e9es.\nVous pouvez obtenir plus de liens \u00e0 www.linkportal.example",

				"\u00c0 Actliser les donn\u00e9es",

				"Actualisation conclue!",

				"Aucune actualisation disponible...\nVous pouvez obtenir \u00e0 www.linkportal.example",

				"Erreur \u00e0 actualiser!",

				"Attente svp...",

				"Annul\u00e9!",

				"Erreur de communication!",

				"AVERTISSANT :", // warning

				"Quand cette application est employ\u00e9e dans un v\u00e9hicule, c'est le responsabilit\u00e9 unique du conducteur pour garantir l'accomplissement de toutes les conditions de conduction.",

				"Cet abonnement de Groupe est EXPIR\u00c9! Vous pouvez le remplacer \u00e0 www.linkportal.example" };

		public FrenchBundle() {
			super.strings = localeStrings;
		}
	}

	/**
	 * English text, also the fallback for unknown, short or missing language codes.
	 */
	private class EnglishBundle extends LanguageBundle {
		/**
		 * Entries follow the key fields exactly, so this array is the reference layout for the
		 * other languages.
		 */
		protected final String[] localeStrings = {
				"Example Mobile Ltd",

				"Copyright (C) 2004-" + Calendar.getInstance().get(Calendar.YEAR),

				"Velleza",

				"Exit",

				"About...",

				"Back",

				"Cancel",

				"View",

				"Update",

				"Groups...",

				"Select",

				"Add Favourites",

				"Rem. Favourite",

				"Selected the Group",

				"Empty content...\nAdd links with the command\n'Add Favourites'",

				"About the Application",

				"Groups List - Get more at www.linkportal.example",

				"Favourites",

				"Added to Favourites",

				"Already in Favourites",

				"Removed from Favourites",

				"Connecting to",

				"Communication with the Internet",

				"Velleza Update Server\nhttp://updates.linkportal.example/",

				"Velleza needs to connect to the network to receive updated links.\nYou can get more links at www.linkportal.example",

				"Updating data",

				"Update completed!",

				"No update available...\nYou can get it at www.linkportal.example",

				"Update error!",

				"Please wait...",

				"Cancelled!",

				"Communications error!",

				"WARNING:",

				"When this application is used in a vehicle, it is the sole responsibility of the driver to guarantee the fulfilment of all safe driving conditions.",

				"This Group subscription is EXPIRED!\nYou can renew it at www.linkportal.example" };

		public EnglishBundle() {
			super.strings = localeStrings;
		}
	}

	/**
	 * Portuguese text, one entry per key in key order.
	 */
	private class PortugueseBundle extends LanguageBundle {
		/* @formatter:off */
		protected final String[] localeStrings = {
				"Example Mobile Ltd",

				"Copyright (C) 2004-" + Calendar.getInstance().get(Calendar.YEAR),

				"Velleza",

				"Sair",

				"Sobre...",

				"Voltar",

				"Cancelar",

				"Ver",

				"Actualizar",

				"Grupos...",

				"Seleccionar",

				"Adic. Favoritos",

				"Remov. Favorito",

				"Seleccionado o Grupo",

				"Sem conte\u00fado...\nAdicione links com o comando\n'Adicionar Favoritos'",

				"Sobre a Aplica\u00e7\u00e3o",

				"Lista de Grupos - Obtenha mais em www.linkportal.example",

				"Favoritos",

				"Adicionado aos Favoritos",

				"J\u00e1 est\u00e1 nos Favoritos",

				"Removido dos Favoritos",

				"Ligando a",

				"Comunica\u00e7\u00e3o com a Internet",

				"Servidor de Actualiza\u00e7\u00f5es Velleza\nhttp://updates.linkportal.example/",

				"O Velleza necessita de ligar-se \u00e0 rede para receber links actualizados.\nPoder\u00e1 obter mais links em www.linkportal.example",

				"Actualizando dados",

				"Actualiza\u00e7\u00e3o conclu\u00edda!",

				"Nenhuma actualiza\u00e7\u00e3o dispon\u00edvel...\nPoder\u00e1 obter em www.linkportal.example",

				"Erro na actualiza\u00e7\u00e3o!",

				"Aguarde por favor...",

				"Cancelado!",

				"Erro na comunica\u00e7\u00e3o!",

				"ATEN\u00c7\u00c3O:",

				"Ao usar esta aplica\u00e7\u00e3o num ve\u00edculo, \u00e9 da inteira responsabilidade do condutor garantir o cumprimento das condi\u00e7\u00f5es de seguran\u00e7a da condu\u00e7\u00e3o.",

				"A subscri\u00e7\u00e3o deste Grupo EXPIROU!\nPoder\u00e1 renovar em www.linkportal.example" };
		/* @formatter:on */

		public PortugueseBundle() {
			// Same handover as the other bundles: the initialized array becomes the lookup table
			// for getString.
			super.strings = localeStrings;
		}
	}
}
