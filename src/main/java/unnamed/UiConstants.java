/*
 * Shared constants that implementing classes use without qualification: the small system font,
 * display names, search query strings, route parameters and menu labels. Several arrays are
 * parallel and must be edited together: poiNames and poiQueries (28 each), routeOptions and
 * routeOptionParams (5 each), and mapTypeNames, attributions and tileImages (7 each).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public interface UiConstants
{

	Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Indexed by Config.mapStyle in the scale bar, one entry per map type 0..6 of MapTile.
	 */
	String attributions[] = buildAttributions();
	/**
	 * Interface fields are implicitly public, static and final, so each array below exists once;
	 * the references are fixed, but any code can still change their elements.
	 */
	String mapTypeNames[] = {
			"Yahoo Maps", "Yahoo Satellite",
			"Open Street Maps", "Open Street Satellite",
			"Virtual Earth Maps", "Virtual Earth Satellite", "Virtual Earth Hybrid"
	};
	/**
	 * Seven image slots, one per name in mapTypeNames.
	 */
	Image tileImages[] = new Image[7];


	String poiNames[] = {
			"Police Station", "Hospital", "24Hr Pharmacy", "Animal Hospital", 
			"Car Dealership", "Gas Station", "Towing Services", "Hotel", "ATM", 
			"Grocery Store", "Restaurant", "Cinema", "Library", "Car Rental", 
			"Shopping", "Post Office", "Fire Station", "Railway", "Bus Stop", 
			"Taxi", "Underground Station", "Beach", "Golf Course", "Museum", 
			"Park" ,"Airport","Picnic","Parking", 
	};

	/**
	 * Each query is the matching poiNames entry in search form, with '+' in place of spaces; the
	 * trailing commas in these initializers add no element.
	 */
	String poiQueries[] = {
			"police"					 ,"hospital"					,"24+hr+pharmacy" 			,
			"animal+hospital" 			,"car+dealer" 			    ,"gas" 			    		,
			"towing" 			    	,"hotel" 	 				,"atm" 						,
			"grocery" 	 				,"restaurant" 				,"cinema" 	 				,
			"library" 	   				,"car+rental" 	   	  	 	,"shopping" 				,
			"post+office"		 		, "fire+station" 	   	  	,"railway","bus+stop" 		,
			"taxi" 			, "underground+station" 		 	,"beach" 						,
			"golf" 					  , "museum" ,"park"			,"airport"			,"picnic",
			"parking",
	};

	String routeOptions[] = {
			"By Car", "Avoid Highways", "Avoid Tolls",
			"Public Transit", "Walking"
	};

	/**
	 * The first entry sends the parameter with an empty value, paired with "By Car".
	 */
	String routeOptionParams[] = {
			"&by=", "&by=h", "&by=t", "&by=r", "&by=w"
	};

	String mainMenu[] = {
			"help"	,"clearmap"	,"mylocation"	,"pin"	,"devices"	,"search"	,"directions"	,"roads"	,"satelitte"	,	"hybrid"	,
			"traffic"	,"setting"	,	"places"	,"business"	,"full_search"};

	String deviceMenu[] = {
			"Device Details","Device History","Track Device","Send SMS","Call Phone","Directions to","Directions from","Zones","Traffic Incidents","Weather Forecast"
	};
	String eventMenu[] = {
			"Event Details","History List","Send SMS","Call Phone","Directions to","Directions from","Traffic Incidents","Weather Forecast"
	};

	String businessMenu[] = {
			"Add to Favorites","Business List","Call Phone","Directions to","Directions from","Traffic Incidents","Weather Forecast"
	};

	String favoriteMenu[] = {
			"Edit Favorite","Delete Favorite","Favorite List","Call Phone","Directions to","Directions from","Traffic Incidents","Weather Forecast"
	};

	String directionsMenu[] = {
			"Direction List","Traffic Incidents","Weather Forecast"
	};
	String zoneMenu[] = {
			"Zone List","Directions to","Directions from","Traffic Incidents","Weather Forecast"
	};
	String incidentMenu[] = {
			"Incident List","Directions to","Directions from","Weather Forecast"
	};

	String transportModes[] = {
			"ptk ","ptm"
	};

	/**
	 * Runs once, when the interface is initialized, and returns seven provider names in
	 * mapTypeNames order, with the Yahoo, Open Street and Virtual Earth types each sharing one
	 * name.
	 */
	static String[] buildAttributions()
	{
		String tileTypes[] = {
				"", ".png", ".png?g=234", "", ".jpg", ".jpeg?g=234", "", ".jpg", ".jpeg?g=234"
		};
		return new String[]{
				"Yahoo Maps", "Yahoo Maps", "Open Street Maps",
				"Open Street Maps", "Virtual Earth", "Virtual Earth",
				"Virtual Earth"
		};
	}

}
