package com.soltavex.j2me;

import java.util.Date;
import java.util.Vector;

import javax.microedition.global.ResourceException;
import javax.microedition.global.ResourceManager;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Coordinates;
import javax.microedition.midlet.MIDlet;

import unnamed.DialogMenu;
import unnamed.AppModel;
import unnamed.Device;
import unnamed.FavoritePlace;
import unnamed.GeoPoint;
import unnamed.LocationListener2;
import unnamed.Locales;
import unnamed.Log;
import unnamed.MapCanvas;
import unnamed.Marker;
import unnamed.Point3D;
import unnamed.PostalAddress;
import unnamed.ScaleBar;
import unnamed.UiConstants;
import unnamed.UrlEncoder;
import unnamed.DateUtil;
import unnamed.Config;

/**
 * Implements the listener and host callbacks itself, so the forms, lists, map canvas and confirm
 * dialog all report back to this one instance, and the handlers tell callers apart by comparing
 * screen and command references with ==.
 */
public final class TrackerMidlet extends Placeholder implements UiConstants, ScreenHost, LocationListener2, CommandListener, Locales {

    /**
     * Used for the lifecycle calls made from here: notifyDestroyed in exitApp, and notifyPaused,
     * platformRequest and resumeRequest in callPhone.
     */
    private MIDlet midlet;
    /**
     * App data model.
     */
    public AppModel appModel;
    /**
     * The ResourceManager allows for localization of the MIDlet.
     */
    private ResourceManager resourceManager;
    /**
     * Menu bar start X location.
     */
    private int menuStartX = 5;
    /**
     * Menu button width.
     */
    private int menuButtonWidth = 20;


    /**
	 * Current index in the device or event list.
	 */
	private int listIndex;
	/**
	 * Index shared with the item state listeners.
	 */
	private int lastIndex;
	/**
	 * Preceding screen for modal screen.
	 */
	private Displayable directionsReturnScreen;
    /**
     * Display of the MIDlet, accessible by other classes.
     */
    public Display display;
	/**
	 * Preceding screen for popup screen.
	 */
	private Displayable popupReturnScreen;
    /**
     * Current screen showing.
     */
    public Displayable currentScreen;
    /**
     * MapCanvas instance.
     */
    public MapCanvas mapCanvas;
    /**
     * Target longitude for directions.
     */
	private double targetLongitude;
    /**
     * Target latitude for directions.
     */
	private double targetLatitude;
	/**
	 * True if the direction target is the first address.
	 */
	private boolean fromSelected;
    /**
     * Flag indicating a resource file is available.
     */
    private boolean hasResources = true;
    /**
     * Current favorite index.
     */
    private int selectedFavorite;
    /**
     * Current favotite ID.
     */
    private int editingFavoriteId;
    /**
     * Weather address.
     */
    private PostalAddress weatherAddress;
    /**
     * True if the user is registering a new account.
     */
    private boolean registering = false;
    /**
     * Verification popup.
     */
    private DialogMenu confirmDialog;

    /**
     * Back command.
     */
    private Command backCommand;
    /**
     * Save command.
     */
    private Command saveCommand;
    /**
     * Exit command.
     */
    private Command exitCommand;
    /**
     * Next command.
     */
    private Command nextCommand;
    /**
     * Devices command.
     */
    private Command devicesCommand;
    /**
     * Previous command.
     */
    private Command previousCommand;
    /**
     * My Location command.
     */
    private Command myLocationCommand;
    /**
     * Search command.
     */
    private Command searchCommand;
    /**
     * Favorite Places command.
     */
    private Command favoritePlacesCommand;
    /**
     * Help command.
     */
    private Command helpCommand;
    /**
     * Settings command.
     */
    private Command settingsCommand;
    /**
     * History command.
     */
    private Command deviceHistoryCommand;
    /**
     * Get history command.
     */
    private Command getHistoryCommand;
    /**
     * Details command.
     */
    private Command detailsCommand;
    /**
     * History details command.
     */
    private Command eventDetailsCommand;
    /**
     * Track device command.
     */
    private Command trackDeviceCommand;
    /**
     * Send SMS command.
     */
    private Command sendSmsCommand;
	/**
	 * Go command.
	 */
	private Command goCommand;
    /**
     * Select command.
     */
    private Command selectCommand;
    /**
     * Save favorite command.
     */
    private Command saveFavoriteCommand;
    /**
     * Edit command.
     */
    private Command editCommand;
    /**
     * Delete command.
     */
    private Command deleteCommand;
    /**
     * Search submit command.
     */
    private Command searchSubmitCommand;
    /**
     * Get directions command.
     */
    private Command getDirectionsCommand;
	/**
	 * Map display command.
	 */
	private Command mapDisplayCommand;
    /**
     * Directions from here command.
     */
    private Command directionsFromHereCommand;
    /**
     * Directions to here command.
     */
    private Command directionsToHereCommand;
    /**
     * Place call command.
     */
    private Command placeCallCommand;
	/**
	 * Clear map command.
	 */
	private Command clearMapCommand;
    /**
     * Device zones command.
     */
    private Command deviceZonesCommand;
    /**
     * Send SMS command.
     */
    private Command sendSmsSubmitCommand;
    /**
     * Weather forecast command.
     */
    private Command weatherForecastCommand;
    /**
     * Traffic command.
     */
    private Command trafficAccidentsCommand;
    /**
     * Update location command.
     */
    private Command updateLocationCommand;
    /**
     * Register command.
     */
    private Command registerCommand;
    /**
     * From label.
     */
    private static String fromLabel;
    /**
     * To label.
     */
    private static String toLabel;


    /**
     * Activation form.
     */
    private Form activationForm;
    /**
     * Save favorite form.
     */
    private Form saveFavoriteForm;
    /**
     * Edit favorite form.
     */
    private Form editFavoriteForm;
    /**
     * Devic history form.
     */
    private Form deviceHistoryForm;
    /**
     * Device details form.
     */
    private Form deviceDetailsForm;
    /**
     * Event details form.
     */
    private Form eventDetailsForm;
    /**
     * My account form.
     */
    private Form accountForm;
    /**
     * GPS setting form.
     */
    private Form gpsSettingsForm;
    /**
     * Map settings form.
     */
    private Form mapSettingsForm;
    /**
     * Tracking settings form.
     */
    private Form trackingSettingsForm;
    /**
     * Find address form.
     */
    private Form findAddressForm;
    /**
     * Search business form.
     */
    private Form businessSearchForm;
    /**
     * Search category form.
     */
    private Form placemarkSearchForm;
    /**
     * Point of interests form.
     */
    private Form poiForm;
    /**
     * Get direction form.
     */
    private Form getDirectionsForm;
    /**
     * Directions form.
     */
    private Form directionsForm;
    /**
     * Send SMS form.
     */
    private Form sendSmsForm;
	/**
	 * Help form.
	 */
	private Form helpForm;
	
    /**
     * Fast keys form.
     */
    private Form fastKeysForm;
    /**
     * Device help form.
     */
    private Form deviceHelpForm;
    /**
     * Device history help form.
     */
    private Form deviceHistoryHelpForm;
    /**
     * Favorite places help form.
     */
    private Form favoritePlacesHelpForm;
    /**
     * Settings help form.
     */
    private Form settingsHelpForm;
    /**
     * Searches help form.
     */
    private Form searchesHelpForm;
	/**
	 * About form.
	 */
	private Form aboutForm;
	/**
	 * Registration form.
	 */
	private Form registerForm;

    /**
     * Devices list.
     */
	public List deviceList;
    /**
     * Favorite loocations list.
     */
	public List favoriteList;
    /**
     * Device event list.
     */
	public List historyList;
    /**
     * Settings list.
     */
	private List settingsList;
    /**
     * Languages list.
     */
	private List languageList;
    /**
     * Search menu list.
     */
	public List searchMenuList;
    /**
     * Search results list.
     */
	private List searchResultsList;
    /**
     * Search history list.
     */
	private List searchHistoryList;
    /**
     * Directions list.
     */
	public List directionsList;
	/**
	 * Help list.
	 */
	public List helpList;
	/**
	 * Business list.
	 */
	public List businessList;
	/**
	 * Zone list.
	 */
	public List zoneList;
	/**
	 * Traffic accident list.
	 */
	public List trafficList;
	/**
	 * Weather forecast list.
	 */
	public List forecastList;

	/**
	 * Days of the week names.
	 */
	private String[] dayNames = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Satuerday", "Today" };
	/**
	 * Settinfs main menu.
	 */
	private String[] settingsItems = new String[] { "My Account", "Map Settings", "GPS Settings", "Languages", "Tracking" };
	/**
	 * Common location options.
	 */
	private String[] locationOptions = new String[] { "My Location", "Map Center", "Address" };
    /**
     * Direction options.
     */
    private String[] directionsOptions = new String[] { "My Location", "Map Center", "Address", "Device", "Favorite" };
	/**
	 * Help menu options.
	 */
	private String[] helpItems = new String[] { "General", "Map Keys", "Devices", "Device History Events", "Favorite Places", "Settings", "Search", "About" };
    /**
     * Search items.
     */
    private String[] searchItems = new String[] { "Find Address", "Business Search", "Category search", "Directions", "Last Search Results" };

	/**
	 * Favorite Name.
	 */
	private TextField favNameField;
	/**
	 * Favored phone number.
	 */
	private TextField favPhoneField;
	/**
	 * Favorite address.
	 */
	private TextField favAddressField;
	/**
	 * Favored city.
	 */
	private TextField favCityField;
	/**
	 * Favorite state.
	 */
	private TextField favStateField;
	/**
	 * Favored country.
	 */
	private TextField favCountryField;
	/**
	 * Edit name.
	 */
	private TextField editNameField;
	/**
	 * Edit phone number.
	 */
	private TextField editPhoneField;
	/**
	 * Edit address.
	 */
	private TextField editAddressField;
	/**
	 * Edit city.
	 */
	private TextField editCityField;
	/**
	 * Edit state.
	 */
	private TextField editStateField;
	/**
	 * Edit country.
	 */
	private TextField editCountryField;
    /**
     * Account id.
     */
    private TextField accountIdField;
    /**
     * Phone number.
     */
    private TextField phoneNumberField;
    /**
     * User name.
     */
    private TextField userNameField;
    /**
     * Phone name.
     */
    private TextField phoneNameField;
    /**
     * GPS refresh rate in seconds.
     */
    private TextField refreshRateField;
    /**
     * GPS least distance in meters.
     */
    private TextField distanceField;
    /**
     * Tracking refresh rate in seconds.
     */
    private TextField trackRefreshField;
    /**
     * Find address field.
     */
    private TextField findAddressField;
    /**
     * Common placemark field.
     */
    private TextField poiAddressField;
    /**
     * Business name.
     */
    public TextField businessNameField;
	/**
	 * Near address.
	 */
	public TextField nearField;
	/**
	 * From address.
	 */
	private TextField fromAddressField;
	/**
	 * To address.
	 */
	private TextField toAddressField;
    /**
     * Message field.
     */
    private TextField messageField;
	/**
	 * Weather forecast days.
	 */
	private TextField weatherDaysField;
	/**
	 * Traffic accident range.
	 */
	private TextField trafficRangeField;
	/**
	 * Business near group.
	 */
	private ChoiceGroup businessNearGroup;
	/**
	 * Placemark near group.
	 */
	private ChoiceGroup placemarkNearGroup;
	/**
	 * POI near group.
	 */
	private ChoiceGroup poiNearGroup;
	/**
	 * First name.
	 */
	public TextField firstNameField;
	/**
	 * Last name.
	 */
	public TextField lastNameField;
	/**
	 * Password.
	 */
	public TextField passwordField;
	/**
	 * Account address.
	 */
	public TextField accountAddressField;
	/**
	 * Account city.
	 */
	public TextField accountCityField;
	/**
	 * Account  state.
	 */
	public TextField accountStateField;
	/**
	 * Postal code.
	 */
	public TextField postalCodeField;
	/**
	 * Country
	 */
	public TextField accountCountryField;
	/**
	 * Account email.
	 */
	public TextField emailField;
	/**
	 * Account mobile.
	 */
	public TextField mobileField;

	/**
	 * Favorite latiude.
	 */
	private StringItem favLatitudeItem;
	/**
	 * Favorite longitude.
	 */
	private StringItem favLongitudeItem;
	/**
	 * Edit latitude.
	 */
	private StringItem editLatitudeItem;
	/**
	 * Edit longitude.
	 */
	private StringItem editLongitudeItem;
	/**
	 * Device ID.
	 */
	private StringItem deviceIdItem;
    /**
     * Device ID.
     */
    private StringItem detailDeviceId;
    /**
     * Device name.
     */
    private StringItem detailDeviceName;
    /**
     * Address.
     */
    private StringItem detailAddress;
    /**
     * City.
     */
    private StringItem detailCity;
    /**
     * State.
     */
    private StringItem detailState;
    /**
     * Country.
     */
    private StringItem detailCountry;
    /**
     * Latitude.
     */
    private StringItem detailLatitude;
    /**
     * Longitude.
     */
    private StringItem detailLongitude;
    /**
     * Altitude.
     */
    private StringItem detailAltitude;
    /**
     * Status.
     */
    private StringItem detailStatus;
    /**
     * Speed.
     */
    private StringItem detailSpeed;
    /**
     * Heading.
     */
    private StringItem detailHeading;
    /**
     * Accuracy.
     */
    private StringItem detailAccuracy;
    /**
     * Refresh rate.
     */
    private StringItem detailRefreshRate;
    /**
     * Moving distance.
     */
    private StringItem detailDistance;
    /**
     * Device ID.
     */
    private StringItem eventDeviceId;
    /**
     * Device name.
     */
    private StringItem eventDeviceName;
    /**
     * Address.
     */
    private StringItem eventAddress;
    /**
     * City.
     */
    private StringItem eventCity;
    /**
     * State.
     */
    private StringItem eventState;
    /**
     * Country.
     */
    private StringItem eventCountry;
    /**
     * Latitude.
     */
    private StringItem eventLatitude;
    /**
     * Longitude.
     */
    private StringItem eventLongitude;
    /**
     * Altitude.
     */
    private StringItem eventAltitude;
    /**
     * Status.
     */
    private StringItem eventStatus;
    /**
     * Speed.
     */
    private StringItem eventSpeed;
    /**
     * Heading.
     */
    private StringItem eventHeading;
    /**
     * Accuracy.
     */
    private StringItem eventAccuracy;
    /**
     * Refresh rate.
     */
    private StringItem eventRefreshRate;
    /**
     * Moving distance.
     */
    private StringItem eventDistance;
    /**
     * Account ID display.
     */
    private StringItem accountIdItem;
    /**
     * Phone number display.
     */
    private StringItem phoneNumberItem;
    /**
     * Provider display.
     */
    private StringItem providerItem;
    /**
     * Address help message.
     */
    private StringItem addressHelpHeader;
    /**
     * Street example.
     */
    private StringItem addressHelpStreet;
    /**
     * Common name example.
     */
    private StringItem addressHelpCommonName;
    /**
     * Intersection example.
     */
    private StringItem addressHelpIntersection;
    /**
     * Lat/lon example.
     */
    private StringItem addressHelpLatLon;
	/**
	 * Selected location.
	 */
	private StringItem directionsLocationItem;
	/**
	 * To device name.
	 */
	private StringItem toDeviceItem;
    /**
     * Fast keys.
     */
    private StringItem fastKeysItem;
    /**
     * Help text.
     */
    private StringItem helpTextItem;
    /**
     * Device help message.
     */
    private StringItem deviceHelpItem;
    /**
     * History help message.
     */
    private StringItem deviceHistoryHelpItem;
    /**
     * Favorites help message.
     */
    private StringItem favoritesHelpItem;
    /**
     * Settings help message.
     */
    private StringItem settingsHelpItem;
    /**
     * Searches help message.
     */
    private StringItem searchesHelpItem;
    /**
     * App version.
     */
    private final StringItem versionItem = new StringItem("gOmniTracker 1.0\n", "");

	/**
	 * Wait message.
	 */
	private StringItem activationWaitItem;
	/**
	 * Register info.
	 */
	private StringItem registerInfoItem;
    /**
     * Activation message.
     */
    private StringItem activationMessageItem;
    /**
     * History date field.
     */
    private DateField historyDateField;
    /**
     * Map type group.
     */
    private ChoiceGroup mapTypeGroup;
    /**
     * Measure units.
     */
    private ChoiceGroup measureGroup;
    /**
     * Temperature units.
     */
    private ChoiceGroup temperatureGroup;
    /**
     * Track me indicator.
     */
    private ChoiceGroup trackMeGroup;
	/**
	 * Categories group.
	 */
	public ChoiceGroup categoriesGroup;
	/**
	 * Method group.
	 */
	private ChoiceGroup getDirectionsMethodGroup;
	/**
	 * Method group.
	 */
	public ChoiceGroup methodGroup;
    /**
     * Devices group.
     */
    public ChoiceGroup devicesGroup;
    /**
     * Favorite places group.
     */
    public ChoiceGroup favoritePlacesGroup;
    /**
     * Favorites group.
     */
    public ChoiceGroup favoritesGroup;
	/**
	 * From source group.
	 */
	private ChoiceGroup fromSourceGroup;
	/**
	 * To source group.
	 */
	private ChoiceGroup toSourceGroup;
	/**
	 * Directions source group.
	 */
	private ChoiceGroup directionsSourceGroup;

    /**
     * About text.
     */
    private final StringItem aboutTextItem = new StringItem("", "www.tracker.example\nBuild ID: 503\n\nThe gTraker application is copyright 2008-2010 by Example Software Inc.\n\nAll the map tiles and satellite images displayed by gTraker are copyright by Yahoo, Microsoft, and their partners. All searches are performed using Google Maps search.\n\nUses the floating-point library copyright 2002-2005 by Example Author, http://floatlib.example");

    /**
     * Sets up the model, the display and all UI objects but shows nothing; startApp must run
     * afterwards to build the screens. The order is fixed: the model loads first because its saved
     * languageIndex picks the resource bundle, and initCommands runs last because it copies model
     * values such as the account fields, rates and favorites into the new items.
     */
    public TrackerMidlet(MIDlet midlet) {
		try {
            this.midlet = midlet;
			appModel = new AppModel();
            // Both back-references are set before any model call, so the model can reach this
            // object's public lists and screen methods while it loads and sets up.
            appModel.tracker = this;
            appModel.screenHost = this;
			// The model is loaded first: its saved language picks the resource bundle.
			appModel.load();
            // create a ResourceManager for the selected language
            try {
                // languageIndex, restored by load, indexes localeCodes; an index outside that
                // array throws here and is handled the same way as a missing bundle.
                resourceManager = ResourceManager.getManager("gTrakerMidlet", localeCodes[appModel.languageIndex]);
            } catch (Throwable e) {
                // Throwable is caught so that an Error from the localization API, not only an
                // exception, still falls back to built-in text. With hasResources false, getString
                // returns each default as passed and the language list stays empty.
                hasResources = false;
            }
            // get access to the display
            display = Display.getDisplay(this.midlet);

		    // The dialog's host and listener are set later in startApp; its button texts are set
		    // before each showPopup call.
		    confirmDialog = new DialogMenu("Confirm");
            // The stores are prepared here, ahead of initCommands, which reads appModel.favorites
            // to fill the two favorite choice groups.
            appModel.favoriteStore.load();
            appModel.initStore();
            appModel.setup("traker", 503);
            // Runs after the model setup calls, since the text fields it creates start from model
            // values such as accountId, refreshRate and weatherDays.
            initCommands();


			Log.info("gTrakeriRunner", "GTRAKER started - " + aboutTextItem.getText());
		} catch (ResourceException rex) {
			// Only logged; fields assigned before the throw stay set and the rest stay null.
			Log.info("gTrakeriRunner", "setup - " + rex);
		} catch (Throwable t) {
			// Any other failure goes to the activation screen through setStatus with online false,
			// so no account id is parsed from the message.
			setStatus(false, getString(237, "Sorry! No GPS reciever "
							+ "is detected on this device."));
			Log.error("gTrakeriRunner", "setup - " + t);
		}
	}

    /**
     * Creates the commands, lists, forms and items.
     */
    private void initCommands() {
        // The third argument is the MIDP priority, where a lower number means greater importance,
        // so these values set the order in which the device lists the commands on each screen.
        backCommand = new Command(getString(1, "Back"), Command.BACK, 0);
        saveCommand = new Command(getString(23, "Save"), Command.SCREEN, 3);
        exitCommand = new Command(getString(2, "Exit"), Command.EXIT, 6);
        nextCommand = new Command(getString(16, "Next"), Command.EXIT, 7);
        devicesCommand = new Command(getString(3, "Devices"), Command.SCREEN, 9);
        previousCommand = new Command(getString(17, "Previous"), Command.EXIT, 10);
        myLocationCommand = new Command(getString(4, "My Location"), Command.SCREEN, 12);
        new Command(getString(18, "Map Display"), Command.SCREEN, 15);
        mapDisplayCommand = new Command(getString(18, "Map Display"), Command.SCREEN, 16);
        clearMapCommand = new Command(getString(28, "Clear Map"), Command.SCREEN, 17);
        searchCommand = new Command(getString(5, "Search"), Command.SCREEN, 18);
        favoritePlacesCommand = new Command(getString(6, "Favorite Places"), Command.SCREEN, 21);
        helpCommand = new Command(getString(8, "Help"), Command.SCREEN, 24);
        settingsCommand = new Command(getString(7, "Settings"), Command.SCREEN, 27);
        deviceHistoryCommand = new Command(getString(10, "Device History"), Command.SCREEN, 30);
        getHistoryCommand = new Command(getString(19, "Get History"), Command.SCREEN, 31);
        detailsCommand = new Command(getString(11, "Details"), Command.SCREEN, 32);
        // A second Details command object, distinct from detailsCommand, lets commandAction tell
        // event details on the history list apart from device details on the device list.
        eventDetailsCommand = new Command(getString(37, "Details"), Command.SCREEN, 33);
        trackDeviceCommand = new Command(getString(12, "Track Device"), Command.SCREEN, 34);
        sendSmsCommand = new Command(getString(13, "Send SMS"), Command.SCREEN, 35);
        // Shares its label with sendSmsCommand but is a separate object: the first opens the SMS
        // form, this one is the submit on that form.
        sendSmsSubmitCommand = new Command(getString(13, "Send SMS"), Command.SCREEN, 36);
        placeCallCommand = new Command(getString(9, "Place Call"), Command.SCREEN, 37);
        new Command(getString(43, "Directions"), Command.SCREEN, 39);
        goCommand = new Command(getString(31, "Go"), Command.SCREEN, 42);
        selectCommand = new Command(getString(20, "Select"), Command.SCREEN, 45);
        saveFavoriteCommand = new Command(getString(21, "Save as Favorite"), Command.SCREEN, 48);
        editCommand = new Command(getString(25, "Edit"), Command.SCREEN, 51);
        deleteCommand = new Command(getString(24, "Delete"), Command.SCREEN, 54);
        new Command(getString(58, "Change Language"), Command.SCREEN, 57);
        // Shares its label with searchCommand but is a separate object: searchCommand opens the
        // search menu, while this one submits whichever search form raised it.
        searchSubmitCommand = new Command(getString(5, "Search"), Command.SCREEN, 60);
        getDirectionsCommand = new Command(getString(22, "Get Directions"), Command.SCREEN, 63);
        directionsFromHereCommand = new Command(getString(15, "Directions from Here"), Command.SCREEN, 69);
        directionsToHereCommand = new Command(getString(14, "Directions to Here"), Command.SCREEN, 72);
        deviceZonesCommand = new Command(getString(29, "Device Zones"), Command.SCREEN, 78);
        trafficAccidentsCommand = new Command(getString(208, "Traffic Accidents"), Command.SCREEN, 79);
        weatherForecastCommand = new Command(getString(207, "Weather Forecast"), Command.SCREEN, 80);
        updateLocationCommand = new Command(getString(238, "Update Location"), Command.SCREEN, 81);
        registerCommand = new Command(getString(239, "Register"), Command.EXIT, 82);
		// The static labels are rebound on every run of initCommands, so after a language change
		// showDirections and showDeviceDirections label the directions form in the new language.
		fromLabel = getString(180, "From");
		toLabel = getString(181, "To");
		getString(191, "Yes");
		getString(192, "No");
		
		// IMPLICIT lists report a row selection as List.SELECT_COMMAND, which commandAction
		// accepts in place of selectCommand on the settings, help and search menus.
		deviceList = new List(getString(33, "Device List"), List.IMPLICIT);
        favoriteList = new List(getString(47, "Favorite List"), List.IMPLICIT);
        historyList = new List(getString(36, "History Events"), List.IMPLICIT);
		settingsList = new List(getString(54, "Settings"), List.IMPLICIT);
        // EXCLUSIVE keeps one radio selection that Save reads later; languageList is preselected
        // from appModel.languageIndex each time it is shown.
        languageList = new List(getString(58, "Change Langauge"), List.EXCLUSIVE);
        searchMenuList = new List(getString(38, "Search"), List.IMPLICIT);
        searchResultsList = new List(getString(44, "Search Results"), List.EXCLUSIVE);
        searchHistoryList = new List(getString(45, "Search History"), List.EXCLUSIVE);
        directionsList = new List(getString(43, "Directions"), List.IMPLICIT);
        helpList = new List(getString(60, "Help"), List.IMPLICIT);
        businessList = new List(getString(52, "Business List"), List.IMPLICIT);
        directionsList = new List(getString(43, "Directions"), List.IMPLICIT);
        zoneList = new List(getString(48, "Device Zones"), List.IMPLICIT);
        trafficList = new List(getString(49, "Traffic Incidents"), List.IMPLICIT);
        forecastList = new List(getString(68, "5 Days Forecast"), List.IMPLICIT);

        saveFavoriteForm = new Form(getString(46, "Save as Favorite"));
        editFavoriteForm = new Form(getString(50, "Edit"));
        deviceHistoryForm = new Form(getString(35, "Device History"));
        deviceDetailsForm = new Form(getString(34, "Device Details"));
        eventDetailsForm = new Form(getString(37, "Event Details"));
		accountForm = new Form(getString(55, "My Account"));
        gpsSettingsForm = new Form(getString(57, "GPS Settings"));
        mapSettingsForm = new Form(getString(56, "Map Settings"));
        trackingSettingsForm = new Form(getString(59, "Tracking Settings"));
        findAddressForm = new Form(getString(39, "Find Address"));
        businessSearchForm = new Form(getString(40, "Search Business"));
        placemarkSearchForm = new Form(getString(41, "Placemark Search"));
        poiForm = new Form(getString(42, "Point of Interests"));
        getDirectionsForm = new Form(getString(43, "Get Directions"));
		directionsForm = new Form(getString(43, "Directions"));
        sendSmsForm = new Form(getString(53, "Send SMS"));
		helpForm = new Form(getString(60, "Help"));
        fastKeysForm = new Form(getString(61, "Fast Keys"));
        deviceHelpForm = new Form(getString(62, "Device"));
        deviceHistoryHelpForm = new Form(getString(63, "Device History"));
        favoritePlacesHelpForm = new Form(getString(64, "Favorite Places"));
        settingsHelpForm = new Form(getString(65, "Settings"));
        searchesHelpForm = new Form(getString(66, "Searches"));
		// aboutForm is null only on the first run; on a language change initCommands runs again
		// while the old form still exists.
		if (aboutForm != null) {
			// the about items are final: the old form lets them go to the new one
			aboutForm.deleteAll();
		}
		aboutForm = new Form(getString(67, "About"));
        registerForm = new Form(getString(242, "Register"));
        activationForm = new Form("gTraker Activation");

		// These fields accept at most 50 characters (the message, weather, traffic and
		// registration fields allow 500); in MIDP, setString with longer text throws
		// IllegalArgumentException.
		favNameField = new TextField(getString(75, "Name"), "", 50, TextField.ANY);
		favPhoneField = new TextField(getString(279, "Phone"), "", 50, TextField.ANY);
		favAddressField = new TextField(getString(280, "Address"), "", 50, TextField.ANY);
		favCityField = new TextField(getString(281, "City"), "", 50, TextField.ANY);
		favStateField = new TextField(getString(282, "State"), "", 50, TextField.ANY);
		favCountryField = new TextField(getString(283, "Country"), "", 50, TextField.ANY);
		editNameField = new TextField(getString(75, "Name"), "", 50, TextField.ANY);
		editPhoneField = new TextField(getString(279, "Phone"), "", 50, TextField.ANY);
		editAddressField = new TextField(getString(280, "Address"), "", 50, TextField.ANY);
		editCityField = new TextField(getString(281, "City"), "", 50, TextField.ANY);
		editStateField = new TextField(getString(282, "State"), "", 50, TextField.ANY);
		editCountryField = new TextField(getString(283, "Country"), "", 50, TextField.ANY);
		// The account fields start from the model values; choosing My Account in settings copies
		// them in again before showing the form.
		accountIdField = new TextField(getString(73, "Account ID"), appModel.accountId, 50, TextField.ANY);
		phoneNumberField = new TextField(getString(74, "Phone Number"), appModel.phoneNumber, 50, TextField.ANY);
		userNameField = new TextField(getString(286, "User Name"), appModel.userName, 50, TextField.ANY);
		phoneNameField = new TextField(getString(83, "Phone Name"), appModel.phoneName, 50, TextField.ANY);
		// Numeric settings are shown as text by concatenation with the empty string, so a
		// refreshRate of 60 becomes "60"; Save reads them back with Integer.parseInt.
		refreshRateField = new TextField(getString(76, "Refresh Rate"), "" + appModel.refreshRate, 50, TextField.ANY);
		distanceField = new TextField(getString(77, "Distance"), "" + appModel.distance, 50, TextField.ANY);
		new TextField(getString(79, "Zoom Level"), "" + appModel.zoomLevel, 50, TextField.ANY);
		trackRefreshField = new TextField(getString(76, "Refresh Rate"), "" + appModel.trackRefreshRate, 50, TextField.ANY);
		findAddressField = new TextField(getString(71, "Address"), "", 50, TextField.ANY);
		poiAddressField = new TextField(getString(71, "Address"), "", 50, TextField.ANY);
		businessNameField = new TextField(getString(72, "Business"), "", 50, TextField.ANY);
		new TextField(getString(71, "Address"), "", 50, TextField.ANY);
		new TextField(getString(179, "Near"), "", 50, TextField.ANY);
		fromAddressField = new TextField(getString(71, "Address"), "", 50, TextField.ANY);
		toAddressField = new TextField(getString(71, "Address"), "", 50, TextField.ANY);
		nearField = new TextField(getString(71, "Address"), "", 50, TextField.ANY);
		messageField = new TextField(getString(80, "Message"), "", 500, TextField.ANY);
		weatherDaysField = new TextField(getString(224, "Weather Forcase Days"), "" + appModel.weatherDays, 500, TextField.ANY);
		trafficRangeField = new TextField(getString(225, "Traffic Accidents Range"), "" + appModel.trafficRange, 500, TextField.ANY);
		firstNameField = new TextField(getString(240, "First Name"), "", 500, TextField.ANY);
		lastNameField = new TextField(getString(241, "Last Name"), "", 500, TextField.ANY);
		emailField = new TextField(getString(249, "Email"), "", 500, TextField.ANY);
		passwordField = new TextField(getString(243, "Password"), "", 500, TextField.ANY);
		accountAddressField = new TextField(getString(244, "Address"), "", 500, TextField.ANY);
		accountCityField = new TextField(getString(245, "City"), "", 500, TextField.ANY);
		accountStateField = new TextField(getString(246, "State"), "", 500, TextField.ANY);
		postalCodeField = new TextField(getString(247, "Postal Code"), "", 500, TextField.ANY);
		accountCountryField = new TextField(getString(248, "Country"), "", 500, TextField.ANY);
		mobileField = new TextField(getString(250, "Mobile Phone Number"), "", 500, TextField.ANY);

		// Despite their labels, the latitude and longitude items hold zoom-4 tile coordinates as
		// integer text, the Y tile under Latitude and the X tile under Longitude.
		// onSearchResultAction fills the favorite items this way, fillEditFavoriteForm does the
		// same for the edit items, and Save parses both pairs back in that order.
		favLatitudeItem = new StringItem(getString(85, "Latitude"), "");
		favLongitudeItem = new StringItem(getString(86, "Longitude"), "");
		editLatitudeItem = new StringItem(getString(85, "Latitude"), "");
		editLongitudeItem = new StringItem(getString(86, "Longitude"), "");
		deviceIdItem = new StringItem(getString(82, "Device"), "");

        detailDeviceId = new StringItem(getString(82, "ID"), "");
        detailDeviceName = new StringItem(getString(83, "Name"), "");
        detailAddress = new StringItem(getString(71, "Address"), "");
        detailCity = new StringItem(getString(281, "City"), "");
        detailState = new StringItem(getString(282, "State"), "");
        detailCountry = new StringItem(getString(283, "Country"), "");
        detailLatitude = new StringItem(getString(85, "Latitude"), "");
        detailLongitude = new StringItem(getString(86, "Longitude"), "");
        detailAltitude = new StringItem(getString(81, "Altitude"), "");
        detailStatus = new StringItem(getString(100, "Status"), "");
        detailSpeed = new StringItem(getString(87, "Speed (MPH)"), "");
        detailHeading = new StringItem(getString(88, "Heading"), "");
        detailAccuracy = new StringItem(getString(89, "Accuracy"), "");
        detailRefreshRate = new StringItem(getString(76, "Refresh Rate (sec)"), "");
        detailDistance = new StringItem(getString(77, "Distance (meters)"), "");
		eventDeviceId = new StringItem(getString(82, "Device"), "");
        eventDeviceName = new StringItem(getString(83, "Name"), "");
        eventAddress = new StringItem(getString(71, "Address"), "");
        eventCity = new StringItem(getString(281, "City"), "");
        eventState = new StringItem(getString(282, "State"), "");
        eventCountry = new StringItem(getString(283, "Country"), "");
        eventLatitude = new StringItem(getString(85, "Latitude"), "");
        eventLongitude = new StringItem(getString(86, "Longitude"), "");
        eventAltitude = new StringItem(getString(81, "Altitude"), "");
        eventStatus = new StringItem(getString(100, "Status"), "");
        eventSpeed = new StringItem(getString(87, "Speed (MPH)"), "");
        eventHeading = new StringItem(getString(88, "Heading"), "");
        eventAccuracy = new StringItem(getString(89, "Accuracy"), "");
        eventRefreshRate = new StringItem(getString(76, "Refresh Rate (sec)"), "");
        eventDistance = new StringItem(getString(77, "Distance (meters)"), "");
        accountIdItem = new StringItem(getString(73, "Account ID"), "");
        phoneNumberItem = new StringItem(getString(74, "Phone Number"), "");
        providerItem = new StringItem(getString(98, "Provider"), "");
        // The address hints have empty labels so only their text shows below the find-address
        // field.
        addressHelpHeader = new StringItem("", getString(193, "Address can be in the following formats:"));
        addressHelpStreet = new StringItem("", getString(194, "- Address (1 Main St, Miami, FL)"));
        addressHelpCommonName = new StringItem("", getString(196, "- Common name (e.g. SFO, LAX, etc...)"));
        addressHelpIntersection = new StringItem("", getString(195, "- Intersections (e.g. rd1 AND rd2 , city, state)"));
        addressHelpLatLon = new StringItem("", getString(197, "- Latitude, Longitude (40.5,-121.6)"));
		directionsLocationItem = new StringItem("", "");
		toDeviceItem = new StringItem(getString(182, "To Device"), "");
        // Built once per initCommands run from localized labels, one line per keypad key, so a
        // language change also rebuilds this text.
        fastKeysItem = new StringItem("", getString(132, "Use the arrows to scroll map") + "\n" +
                "[1] - " + getString(230, "Directions List") + "\n" +
                "[2] - " + getString(121, "My Location") + "\n" +
                "[3] - " + getString(231, "Business List") + "\n" +
                "[4] - " + getString(232, "Event List") + "\n" +
                "[5] - " + getString(233, "Fast Keys") + "\n" +
                "[6] - " + getString(234, "Zone List") + "\n" +
                "[7] - " + getString(127, "Zoom In") + "\n" +
                "[8] - " + getString(129, "Show Traffic") + "\n" +
                "[9] - " + getString(128, "Zoom Out") + "\n" +
                "[0] - " + getString(134, "Quick Search") + "\n" +
                "[*] - " + getString(124, "Favorite Places") + "\n" +
                "[#] - " + getString(131, "Next Map Type") + "\n");
		// setPreferredSize asks for a 200 by 200 pixel area; the device is free to lay the item
		// out differently.
		fastKeysItem.setPreferredSize(200, 200);
		// With an empty default, these help texts show nothing when no resource bundle is present.
		helpTextItem = new StringItem("\n", getString(203, ""));
        deviceHelpItem = new StringItem("\n", getString(198, ""));
        deviceHistoryHelpItem = new StringItem("\n", getString(199, ""));
        favoritesHelpItem = new StringItem("\n", getString(200, ""));
        settingsHelpItem = new StringItem("\n", getString(201, ""));
        searchesHelpItem = new StringItem("\n", getString(202, ""));
		registerInfoItem = new StringItem("", "You need to have a valid account with Example Software to use this service. "
				+ "If you do not have an account, click on Regster below, or you can sign up for your account at " +
				"http://www.tracker.example");
		activationWaitItem = new StringItem("Please wait...", "");
        activationMessageItem = new StringItem("", "");
		// DATE mode takes a date without a time; getDate returns null until the user sets one,
		// which the Get History branch checks.
		historyDateField = new DateField(getString(70, "Date"), DateField.DATE);
		// The map type picker shows the mapTypeNames labels with tileImages as icons; its index is
		// stored as appModel.mapType and copied to Config.mapStyle on Save.
		mapTypeGroup = new ChoiceGroup("", Choice.POPUP, mapTypeNames, tileImages);
		// Index 0 is Imperial and 1 is Metric; the Map Settings case selects index 1 when
		// mapModeSetting is 0, and Save passes the chosen index to setMeasureSystem.
		measureGroup = new ChoiceGroup(getString(97, "System of Measure"), Choice.EXCLUSIVE,
				new String[] { getString(101, "Imperial"), getString(102, "Metric") }, new Image[2]);
		temperatureGroup = new ChoiceGroup(getString(223, "Temerature Unit"), Choice.EXCLUSIVE,
				new String[] { getString(213, "Fahrenheit"), getString(214, "Celsius") }, new Image[2]);
		// Index 0 is Yes and 1 is No, matching the trackMe mapping in the Tracking case and on
		// Save.
		trackMeGroup = new ChoiceGroup(getString(78, "Track me"), Choice.EXCLUSIVE,
                new String[] { getString(191, "Yes"), getString(192, "No") }, new Image[2]);
		// The three Near groups get the five directionsOptions in order, so index 0 to 4 selects
		// the location source in the doSearch switch: current fix, map center, typed address,
		// device, favorite.
		businessNearGroup = new ChoiceGroup(getString(179, "Near"), Choice.EXCLUSIVE);
		placemarkNearGroup = new ChoiceGroup(getString(179, "Near"), Choice.EXCLUSIVE);
		poiNearGroup = new ChoiceGroup(getString(179, "Near"), Choice.EXCLUSIVE);
		// categoriesGroup shows poiNames while doSearch sends poiQueries at the same index, so
		// both arrays must stay in the same order.
		categoriesGroup = new ChoiceGroup(getString(99, "Categories"), Choice.POPUP);
		// Two method pickers exist because an item can belong to only one form: this one sits on
		// getDirectionsForm and methodGroup on directionsForm. The index of either looks up
		// routeOptionParams.
		getDirectionsMethodGroup = new ChoiceGroup(getString(236, "Method"), Choice.POPUP);
		methodGroup = new ChoiceGroup(getString(236, "Method"), Choice.POPUP);
		new ChoiceGroup(getString(69, "Device ID"), Choice.POPUP);
		favoritesGroup = new ChoiceGroup(getString(124, "Favorites"), Choice.POPUP);
		// Three entries each, from locationOptions: current fix, map center and typed address,
		// matching cases 0 to 2 of the Get Directions switches.
		fromSourceGroup = new ChoiceGroup(getString(180, "From"), Choice.EXCLUSIVE);
		toSourceGroup = new ChoiceGroup(getString(181, "To"), Choice.EXCLUSIVE);
		directionsSourceGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
        // Its selected index is read as a position in appModel.devices by doSearch and by the
        // directions source switch, so whoever fills it must keep that vector's order.
        devicesGroup = new ChoiceGroup(getString(69, "Devices"), Choice.POPUP);
        favoritePlacesGroup = new ChoiceGroup(getString(124, "Favorite Places"), Choice.POPUP);

        // The icon index into AppModel.icons is chosen per list: 21 for the settings rows, 23 for
        // search, 27 for help and 25 for favorites.
        Image icon = AppModel.icons[21];
		for (int i = 0; i < settingsItems.length; i++) {
			// Keys run in step with the array, starting at 55: index 0 uses key 55 and index 4
			// uses key 59, with the array text as fallback.
			settingsList.append(getString(i + 55, settingsItems[i]), icon);
		}
        // Without a bundle the language list stays empty, and Save on it only writes the config.
        if (hasResources) {
            for (int i = 0; i < localeNames.length; i++) {
                languageList.append(getString(i + 136, localeNames[i]), null);
            }
        }
        icon = AppModel.icons[23];
		for (int i = 0; i < searchItems.length; i++) {
			searchMenuList.append(getString(i + 39, searchItems[i]), icon);
		}
        icon = AppModel.icons[27];
		// Help rows take keys 60 to 67; the row order must match the cases of showHelpMenu, where
		// row 7 opens the About form.
		for (int i = 0; i < helpItems.length; i++) {
			helpList.append(getString(i + 60, helpItems[i]), icon);
		}
		// The from and to groups get identical entries so both switches in the Get Directions
		// branch can use the same case numbers.
		for (int i = 0; i < locationOptions.length; i++) {
			fromSourceGroup.append(getString(i + 113, locationOptions[i]), null);
		}
		for (int i = 0; i < locationOptions.length; i++) {
			toSourceGroup.append(getString(i + 113, locationOptions[i]), null);
		}
		for (int i = 0; i < directionsOptions.length; i++) {
			directionsSourceGroup.append(getString(i + 113, directionsOptions[i]), null);
		}
		for (int i = 0; i < poiNames.length; i++) {
			categoriesGroup.append(getString(i + 251, poiNames[i]), null);
		}
		for (int i = 0; i < directionsOptions.length; i++) {
			businessNearGroup.append(getString(i + 113, directionsOptions[i]), null);
		}
		for (int i = 0; i < directionsOptions.length; i++) {
			placemarkNearGroup.append(getString(i + 113, directionsOptions[i]), null);
		}
		for (int i = 0; i < directionsOptions.length; i++) {
			poiNearGroup.append(getString(i + 113, directionsOptions[i]), null);
		}
		// Route options are appended untranslated; the chosen index is looked up in
		// routeOptionParams when the request is built.
		for (int i = 0; i < routeOptions.length; i++) {
			getDirectionsMethodGroup.append(routeOptions[i], null);
		}
		for (int i = 0; i < routeOptions.length; i++) {
			methodGroup.append(routeOptions[i], null);
		}
		// dayNames is overwritten in place using keys 215 to 222, so a second run of initCommands
		// passes the already translated names as defaults.
		for (int i = 0; i < dayNames.length; i++) {
			dayNames[i] = getString(i + 215, dayNames[i]);
		}

        FavoritePlace item;
        // Favorites go into both groups in model order, so each group index equals the index into
        // appModel.favorites that doSearch and the directions code use; saving appends and
        // deleting removes at that same index.
        for (int i = 0; i < appModel.favorites.size(); i++) {
            item = (FavoritePlace)appModel.favorites.elementAt(i);
            favoritePlacesGroup.append(item.name, AppModel.icons[25]);
            favoritesGroup.append(item.name, AppModel.icons[25]);
        }

    }

    /**
     * Builds the screens and shows the first one.
     */
    public final void startApp() {
		Log.info("gTrakeriRunner", "startApp...");
        try {
            // builds all the screens for the application
            buildScreens();
            // Must follow buildScreens, which is where mapCanvas is created; the scale bar is
            // bound to that canvas.
            appModel.scaleBar = new ScaleBar(mapCanvas);

		    // set the applications listeners
		    confirmDialog.host = this;
			confirmDialog.listener = this;
			
			// The first screen depends on account state: an unregistered user gets the account
			// form, a registered user who is not yet activated gets the privacy policy, and
			// otherwise the data is refreshed and the map shown.
			appModel.checkSession();
			if (!appModel.registered) {
                display.setCurrent(accountForm);
			} else if (!appModel.activated) {
				showPrivacyPolicy();
			} else {
				appModel.refresh();
				returnToMap();
			}
        } catch (Exception ex) {
			// A failure here is only logged, and no first screen is set.
			Log.error("gTrakeriRunner", "startApp - " + ex);
        }
    }

    /**
     * Shows the privacy policy popup.
     */
    private void showPrivacyPolicy() {
    	// The popup's return screen is mapCanvas, so when the dialog reports closing for that
    	// screen, onScreenClosed shows the map and refreshes the data.
    	confirmDialog.setOptions(getString(210, "Disagree"), getString(209, "Agree"));
		showPopup(mapCanvas, getString(205, "Privacy Policy"),
				getString(206, "Here at Example Software, we respect " +
				"your privacy. gTraker stores GPS data captured from all devices at its remote site." +
				" We will not lend, sell or otherwise make available, your personal information without your permission, unless required by law, " +
                "subpoenas, warrant, or court order. The GPS data is stored in our " +
				"server and may be reviewed by us for troubleshooting or support purpose." +
				" The history data are deleted automatically from the system based on the age of the data."));
	}
	
	/**
     * Lays out the screens and attaches their commands and listeners.
     */
    private void buildScreens() {
        // Must follow initCommands, whose freshly created items are appended here to its freshly
        // created forms. MIDP lets an item belong to only one form at a time, so running this
        // twice on the same objects throws.
        accountForm.append(registerInfoItem);
        accountForm.append(accountIdField);
        accountForm.append(userNameField);
        accountForm.append(phoneNumberField);
        accountForm.append(phoneNameField);
        // Register is swapped for Back once the user is registered, in the My Account case of
        // commandAction.
        accountForm.addCommand(saveCommand);
        accountForm.addCommand(registerCommand);
        accountForm.setCommandListener(this);

        // These two final items outlive a language change, which is why initCommands empties the
        // old about form before building a new one.
        aboutForm.append(versionItem);
        aboutForm.append(aboutTextItem);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        // The settings rows come from initCommands; Select and the implicit selection both reach
        // the settings switch in commandAction.
        settingsList.addCommand(backCommand);
        settingsList.addCommand(selectCommand);
        settingsList.setCommandListener(this);

        gpsSettingsForm.append(refreshRateField);
        gpsSettingsForm.append(distanceField);
        gpsSettingsForm.addCommand(backCommand);
        gpsSettingsForm.addCommand(saveCommand);
        gpsSettingsForm.setCommandListener(this);

        mapSettingsForm.append(providerItem);
        mapSettingsForm.append(mapTypeGroup);
        mapSettingsForm.append(measureGroup);
		mapSettingsForm.append(temperatureGroup);
		mapSettingsForm.append(trafficRangeField);
		mapSettingsForm.append(weatherDaysField);
        mapSettingsForm.addCommand(backCommand);
        mapSettingsForm.addCommand(saveCommand);
        mapSettingsForm.setCommandListener(this);

        languageList.addCommand(backCommand);
        languageList.addCommand(saveCommand);
        languageList.setCommandListener(this);

        trackingSettingsForm.append(trackRefreshField);
        trackingSettingsForm.append(trackMeGroup);
        trackingSettingsForm.addCommand(backCommand);
        trackingSettingsForm.addCommand(saveCommand);
        trackingSettingsForm.setCommandListener(this);

        // A new canvas is made on every call, so anything bound to the old canvas, such as
        // appModel.scaleBar, has to be rebuilt by the caller afterwards.
        mapCanvas = new MapCanvas(this);
        mapCanvas.addCommand(settingsCommand);
        mapCanvas.addCommand(devicesCommand);
        mapCanvas.addCommand(myLocationCommand);
		mapCanvas.addCommand(clearMapCommand);
        mapCanvas.addCommand(searchCommand);
        mapCanvas.addCommand(favoritePlacesCommand);
        mapCanvas.addCommand(helpCommand);
        mapCanvas.addCommand(exitCommand);
		mapCanvas.setCommandListener(this);

        // favoriteList gets one row per favorite in model order, the same order as
        // appModel.favorites and favoriteMarkers, so one selected index serves all three.
        FavoritePlace item;
        for (int i = 0; i < appModel.favorites.size(); i++) {
            item = (FavoritePlace)appModel.favorites.elementAt(i);
            favoriteList.append(item.name, AppModel.icons[25]);
        }
        favoriteList.addCommand(mapDisplayCommand);
        favoriteList.addCommand(saveFavoriteCommand);
        favoriteList.addCommand(editCommand);
        favoriteList.addCommand(deleteCommand);
        favoriteList.addCommand(directionsToHereCommand);
		favoriteList.addCommand(directionsFromHereCommand);
        favoriteList.addCommand(trafficAccidentsCommand);
        favoriteList.addCommand(weatherForecastCommand);
		favoriteList.addCommand(backCommand);
        favoriteList.setCommandListener(this);

        saveFavoriteForm.append(favNameField);
		saveFavoriteForm.append(favPhoneField);
		saveFavoriteForm.append(favAddressField);
		saveFavoriteForm.append(favCityField);
		saveFavoriteForm.append(favStateField);
		saveFavoriteForm.append(favCountryField);
        saveFavoriteForm.append(favLatitudeItem);
        saveFavoriteForm.append(favLongitudeItem);
        saveFavoriteForm.addCommand(saveCommand);
        saveFavoriteForm.addCommand(backCommand);
        saveFavoriteForm.setCommandListener(this);

        editFavoriteForm.append(editNameField);
		editFavoriteForm.append(editPhoneField);
		editFavoriteForm.append(editAddressField);
		editFavoriteForm.append(editCityField);
		editFavoriteForm.append(editStateField);
		editFavoriteForm.append(editCountryField);
        editFavoriteForm.append(editLatitudeItem);
        editFavoriteForm.append(editLongitudeItem);
        editFavoriteForm.addCommand(saveCommand);
        editFavoriteForm.addCommand(backCommand);
        editFavoriteForm.setCommandListener(this);

        // No device rows are added here; every command on this list treats the selected row as a
        // position in appModel.devices.
        deviceList.addCommand(backCommand);
        deviceList.addCommand(mapDisplayCommand);
        deviceList.addCommand(detailsCommand);
        deviceList.addCommand(deviceHistoryCommand);
        deviceList.addCommand(updateLocationCommand);
        deviceList.addCommand(trackDeviceCommand);
        deviceList.addCommand(sendSmsCommand);
        deviceList.addCommand(placeCallCommand);
        deviceList.addCommand(directionsToHereCommand);
		deviceList.addCommand(directionsFromHereCommand);
        deviceList.addCommand(deviceZonesCommand);
        deviceList.addCommand(trafficAccidentsCommand);
        deviceList.addCommand(weatherForecastCommand);
        deviceList.setCommandListener(this);
        
        // The device ID item is set when this form is opened, and Get History reads the ID back
        // from the item rather than from the model.
        deviceHistoryForm.append(deviceIdItem);
        deviceHistoryForm.append(historyDateField);
        deviceHistoryForm.addCommand(getHistoryCommand);
        deviceHistoryForm.addCommand(backCommand);
        deviceHistoryForm.setCommandListener(this);
        
        historyList.addCommand(mapDisplayCommand);
        historyList.addCommand(eventDetailsCommand);
        historyList.addCommand(trackDeviceCommand);
        historyList.addCommand(directionsToHereCommand);
		historyList.addCommand(directionsFromHereCommand);
        historyList.addCommand(trafficAccidentsCommand);
        historyList.addCommand(weatherForecastCommand);
        historyList.addCommand(backCommand);
        historyList.setCommandListener(this);

        deviceDetailsForm.append(detailDeviceId);
        deviceDetailsForm.append(detailDeviceName);
        deviceDetailsForm.append(detailAddress);
        deviceDetailsForm.append(detailCity);
        deviceDetailsForm.append(detailState);
        deviceDetailsForm.append(detailCountry);
        deviceDetailsForm.append(detailSpeed);
        deviceDetailsForm.append(detailHeading);
        deviceDetailsForm.append(detailStatus);
        deviceDetailsForm.append(detailLatitude);
        deviceDetailsForm.append(detailLongitude);
        deviceDetailsForm.append(detailAltitude);
        deviceDetailsForm.append(detailAccuracy);
        deviceDetailsForm.append(detailRefreshRate);
        deviceDetailsForm.append(detailDistance);
        deviceDetailsForm.addCommand(backCommand);
        // Next and Previous step through the device list with wraparound through selectDevice and
        // refill this same form.
        deviceDetailsForm.addCommand(nextCommand);
        deviceDetailsForm.addCommand(previousCommand);
		deviceDetailsForm.addCommand(mapDisplayCommand);
        deviceDetailsForm.addCommand(deviceZonesCommand);
        deviceDetailsForm.addCommand(trackDeviceCommand);
        deviceDetailsForm.addCommand(directionsToHereCommand);
		deviceDetailsForm.addCommand(directionsFromHereCommand);
        deviceDetailsForm.setCommandListener(this);
 
        // The event form has the device form's items except refresh rate and distance.
        eventDetailsForm.append(eventDeviceId);
        eventDetailsForm.append(eventDeviceName);
        eventDetailsForm.append(eventAddress);
        eventDetailsForm.append(eventCity);
        eventDetailsForm.append(eventState);
        eventDetailsForm.append(eventCountry);
        eventDetailsForm.append(eventSpeed);
        eventDetailsForm.append(eventHeading);
        eventDetailsForm.append(eventStatus);
        eventDetailsForm.append(eventLatitude);
        eventDetailsForm.append(eventLongitude);
        eventDetailsForm.append(eventAltitude);
        eventDetailsForm.append(eventAccuracy);
        eventDetailsForm.addCommand(backCommand);
        eventDetailsForm.addCommand(nextCommand);
        eventDetailsForm.addCommand(previousCommand);
		eventDetailsForm.addCommand(mapDisplayCommand);
        eventDetailsForm.addCommand(trackDeviceCommand);
        eventDetailsForm.addCommand(directionsToHereCommand);
		eventDetailsForm.addCommand(directionsFromHereCommand);
        eventDetailsForm.setCommandListener(this);

        zoneList.addCommand(backCommand);
        zoneList.addCommand(mapDisplayCommand);
        zoneList.addCommand(trafficAccidentsCommand);
        zoneList.addCommand(weatherForecastCommand);
        zoneList.setCommandListener(this);

        trafficList.addCommand(backCommand);
        trafficList.addCommand(mapDisplayCommand);
        trafficList.setCommandListener(this);

        searchMenuList.addCommand(selectCommand);
		searchMenuList.addCommand(backCommand);
        searchMenuList.setCommandListener(this);

        findAddressForm.append(findAddressField);
        findAddressForm.append(addressHelpHeader);
        findAddressForm.append(addressHelpStreet);
        findAddressForm.append(addressHelpCommonName);
        findAddressForm.append(addressHelpIntersection);
        findAddressForm.append(addressHelpLatLon);
        findAddressForm.addCommand(searchSubmitCommand);
        findAddressForm.addCommand(backCommand);
        findAddressForm.setCommandListener(this);

		// The business form starts empty here; resetBusinessForm places its items each time it is
		// opened from the search menu. The state listener gets this instance as its host.
		businessSearchForm.setItemStateListener(new AlertChoiceListener(this));
        businessSearchForm.addCommand(searchSubmitCommand);
        businessSearchForm.addCommand(backCommand);
        businessSearchForm.setCommandListener(this);

        businessList.addCommand(backCommand);
        businessList.addCommand(mapDisplayCommand);
        businessList.addCommand(placeCallCommand);
        businessList.addCommand(saveFavoriteCommand);
        businessList.addCommand(directionsToHereCommand);
		businessList.addCommand(directionsFromHereCommand);
        businessList.addCommand(trafficAccidentsCommand);
        businessList.addCommand(weatherForecastCommand);
        businessList.setCommandListener(this);

		// Filled by resetPlacemarkSearchForm each time it is opened from the search menu.
		placemarkSearchForm.setItemStateListener(new SensorChoiceListener(this));
        placemarkSearchForm.addCommand(searchSubmitCommand);
        placemarkSearchForm.addCommand(backCommand);
        placemarkSearchForm.setCommandListener(this);

		// poiForm gets its items only from resetForms, which puts in its Near group.
		poiForm.setItemStateListener(new ReportChoiceListener(this));
        poiForm.addCommand(searchSubmitCommand);
        poiForm.addCommand(backCommand);
        poiForm.setCommandListener(this);

		// Each source group sits just above its address field, which is read only when the group's
		// Address entry, index 2, is chosen.
		getDirectionsForm.append(fromSourceGroup);
		getDirectionsForm.append(fromAddressField);
		getDirectionsForm.append(toSourceGroup);
		getDirectionsForm.append(toAddressField);
		getDirectionsForm.append(getDirectionsMethodGroup);
        getDirectionsForm.addCommand(getDirectionsCommand);
        getDirectionsForm.addCommand(backCommand);
        getDirectionsForm.setCommandListener(this);
		
        directionsList.addCommand(mapDisplayCommand);
        directionsList.addCommand(backCommand);
        directionsList.setCommandListener(this);
		
		// directionsForm is emptied and refilled by showDirections, showDeviceDirections and
		// resetForms, so nothing is appended here.
		directionsForm.setItemStateListener(new ModeChoiceListener(this));
        directionsForm.addCommand(getDirectionsCommand);
        directionsForm.addCommand(backCommand);
        directionsForm.setCommandListener(this);

        // Search results and search history share goCommand; Back from either returns to the
        // search menu.
        searchResultsList.addCommand(goCommand);
		searchResultsList.addCommand(backCommand);
        searchResultsList.setCommandListener(this);

        searchHistoryList.addCommand(goCommand);
        searchHistoryList.addCommand(backCommand);
        searchHistoryList.setCommandListener(this);

        forecastList.addCommand(backCommand);
        forecastList.setCommandListener(this);

        helpList.addCommand(selectCommand);
		helpList.addCommand(backCommand);
        helpList.setCommandListener(this);

        helpForm.append(helpTextItem);
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);

        fastKeysForm.append(fastKeysItem);
        fastKeysForm.addCommand(backCommand);
        fastKeysForm.setCommandListener(this);
		fastKeysForm.setItemStateListener(new RefreshChoiceListener(this));

        deviceHelpForm.append(deviceHelpItem);
        deviceHelpForm.addCommand(backCommand);
        deviceHelpForm.setCommandListener(this);

        deviceHistoryHelpForm.append(deviceHistoryHelpItem);
        deviceHistoryHelpForm.addCommand(backCommand);
        deviceHistoryHelpForm.setCommandListener(this);

        favoritePlacesHelpForm.append(favoritesHelpItem);
        favoritePlacesHelpForm.addCommand(backCommand);
        favoritePlacesHelpForm.setCommandListener(this);

        settingsHelpForm.append(settingsHelpItem);
        settingsHelpForm.addCommand(backCommand);
        settingsHelpForm.setCommandListener(this);

        searchesHelpForm.append(searchesHelpItem);
        searchesHelpForm.addCommand(backCommand);
        searchesHelpForm.setCommandListener(this);

        sendSmsForm.append(toDeviceItem);
        sendSmsForm.append(messageField);
        sendSmsForm.addCommand(backCommand);
        sendSmsForm.addCommand(sendSmsSubmitCommand);
        sendSmsForm.setCommandListener(this);

        // The account Save path removes Back and Exit while validation runs, and setStatus adds
        // Exit, so this form's commands depend on how it was reached.
        activationForm.append(activationWaitItem);
        activationForm.append(activationMessageItem);
        activationForm.addCommand(backCommand);
        activationForm.setCommandListener(this);

		// Register on this form submits the registration; on accountForm the same command only
		// opens this form.
		registerForm.append(mobileField);
		registerForm.append(firstNameField);
		registerForm.append(lastNameField);
		registerForm.append(emailField);
		registerForm.append(passwordField);
		registerForm.append(accountAddressField);
		registerForm.append(accountCityField);
		registerForm.append(accountStateField);
		registerForm.append(postalCodeField);
		registerForm.append(accountCountryField);
		registerForm.addCommand(backCommand);
		registerForm.addCommand(registerCommand);
		registerForm.setCommandListener(this);
    }
	    
	
	/**
	 * Respond to a command issued to the MIDlet.
	 *
	 * @param c the command activated
	 * @param s the instance reporting the command
	 */
	public final void commandAction(Command c, Displayable s) {
		// Any exception inside the handler is caught at the end and logged with the command label,
		// so a failed step leaves the display as it was unless a screen switch already happened.
		Log.info("gTrakeriRunner", "commandAction - command: " + c.getLabel());
		try {
			// Recorded first, because the Map Display branch and showWeather use currentScreen to
			// decide whose selected row to read.
			currentScreen = s; 
			// On the activation screen, Exit, which setStatus adds, shows the privacy policy popup
			// instead of quitting.
			if (c == exitCommand) {
				if (s == activationForm) {
					showPrivacyPolicy();
				} else {
					exitApp();
				}
			} else if (c == settingsCommand) {
				Log.sync();
				display.setCurrent(settingsList);
				// The account labels are refreshed only when the stored account id is exactly 12
				// characters long.
				if ((appModel.accountId != null)
						&& (appModel.accountId.length() == 12)) {
					phoneNumberItem.setText(appModel.phoneNumber);
					accountIdItem.setText(appModel.accountId);
				}
			} else if ((s == settingsList) &&
					(c == selectCommand || c == List.SELECT_COMMAND)) {
				Log.sync();
				// The cases follow the settingsItems order: account, map, GPS, languages,
				// tracking. A negative index matches no case and the list stays up.
				switch (settingsList.getSelectedIndex()) {
					case 0:
						// the account form shows the model's account, the one Register made too
						phoneNumberField.setString(appModel.phoneNumber);
						phoneNameField.setString(appModel.phoneName);
						userNameField.setString(appModel.userName);
						accountIdField.setString(appModel.accountId);
						// Repeating this on later visits changes nothing, since MIDP ignores
						// adding a command already on a screen and removing one that is absent.
						if (appModel.registered) {
							accountForm.removeCommand(registerCommand);
							accountForm.addCommand(backCommand);
						}
						display.setCurrent(accountForm);
						break;
					case 1:
						// The groups show the saved type, units and temperature, so Save keeps them
						// unless the user changes them.
						mapTypeGroup.setSelectedIndex(appModel.mapType, true);
						// For example mapModeSetting 0 selects index 1, and any other value
						// selects index 0.
						measureGroup.setSelectedIndex(appModel.mapModeSetting == 0 ? 1 : 0, true);
						temperatureGroup.setSelectedIndex(appModel.temperatureUnit, true);
						display.setCurrent(mapSettingsForm);
						break;
					case 2:
						display.setCurrent(gpsSettingsForm);
						break;
					case 3:
						languageList.setSelectedIndex(appModel.languageIndex, true);
						display.setCurrent(languageList);
						break;
					case 4:
						// The trackMe flag maps true to index 0 (Yes) and false to index 1 (No).
						trackMeGroup.setSelectedIndex(appModel.trackMe ? 0 : 1, true);
						display.setCurrent(trackingSettingsForm);
						break;
					default:
						break;
				}
			} else if (c == clearMapCommand) {
				Log.sync();
				// Clearing sets searchMode to 0 and repaints but keeps the result vectors, unlike
				// the menu-bar clear in handleMenuTap, which also empties them.
				appModel.searchMode = 0;
				mapCanvas.repaint();

			} else if (c == helpCommand) {
				Log.sync();
				display.setCurrent(helpList);
			} else if ((s == helpList) &&
					(c == selectCommand || c == List.SELECT_COMMAND)) {
				Log.sync();
				showHelpMenu();
			
			} else if (c == searchCommand) {
				Log.sync();
				display.setCurrent(searchMenuList);
			} else if ((s == searchMenuList) &&
					(c == selectCommand || c == List.SELECT_COMMAND)) {
				Log.sync();
				openSearchMenu();
			} else if (c == searchSubmitCommand) {
				Log.sync();
	        	// The address form needs non-empty text; the search goes to the model and the map
	        	// is shown at once, not a result list.
	        	if ((s == findAddressForm)) {
					if (findAddressField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Invalid input") + ".", true);
						return;
					}
					appModel.searchAddress(findAddressField.getString());
					returnToMap();
	        	} else if ((s == placemarkSearchForm) || (s == businessSearchForm)) {
					// The placemark form needs no text since its query comes from the category
					// group; only the business form requires a name.
					if ((s == businessSearchForm) && (businessNameField.getString().length() == 0)) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Invalid input") + ".", true);
						return;
					}
				    doSearch(s);
	        	} else if ((s == poiForm)) {
		        	doSearch(s);
	        	}
			} else if (c == getDirectionsCommand) {
				Log.sync();
				if (s == getDirectionsForm) {
					String from = "";
					String to = "";
					// Each source becomes "latitude,longitude" text or the typed address; for
					// example a map center at 40500000, -121600000 micro-degrees gives
					// "40.5,-121.6".
					switch (fromSourceGroup.getSelectedIndex()) {
						case 0:
                            // Without a location fix the command returns silently and the form
                            // stays up.
                            if (appModel.getLocation() == null) {
								return;
                            }
			                Coordinates coordinates = appModel.getLocation().getQualifiedCoordinates();
							from = coordinates.getLatitude() + "," + coordinates.getLongitude();
							break;
						case 1:
							GeoPoint gp = mapCanvas.mapController.getCenterCoords();
							from = (gp.lat / 1E6) + "," + (gp.lon / 1E6);
							break;
						case 2:
							from = fromAddressField.getString();
							break;
						default:
							break;
					}
					switch (toSourceGroup.getSelectedIndex()) {
						case 0:
                            if (appModel.getLocation() == null) {
								return;
                            }
			                Coordinates coordinates = appModel.getLocation().getQualifiedCoordinates();
							to = coordinates.getLatitude() + "," + coordinates.getLongitude();
							break;
						case 1:
							GeoPoint gp = mapCanvas.mapController.getCenterCoords();
							to = (gp.lat / 1E6) + "," + (gp.lon / 1E6);
							break;
						case 2:
							to = toAddressField.getString();
							break;
						default:
							break;
					}

					// The method picker index looks up the request value in routeOptionParams.
					String method = routeOptionParams[getDirectionsMethodGroup.getSelectedIndex()];
					appModel.requestDirections(from, to, method);
					display.setCurrent(directionsList);
				} else if (s == directionsForm) {
					// Here one end of the route is the target that showDirections or
					// showDeviceDirections stored in degrees, and the other end comes from the
					// source group.
					String from = "";
					String to = "";
					switch (directionsSourceGroup.getSelectedIndex()) {
						case 0:
                            if (appModel.getLocation() == null) {
								return;
                            }
			                Coordinates coordinates = appModel.getLocation().getQualifiedCoordinates();
							from = coordinates.getLatitude() + "," + coordinates.getLongitude();
							break;
						case 1:
							GeoPoint gp = mapCanvas.mapController.getCenterCoords();
							from = (gp.lat / 1E6) + "," + (gp.lon / 1E6);
							break;
						case 2:
							from = nearField.getString();
							break;
						case 3: //'dev'
							// The device and favorite groups must be filled in the order of
							// appModel.devices and appModel.favorites, since their indexes are
							// used on those vectors directly.
							int index = devicesGroup.getSelectedIndex();
							Device device = (Device)appModel.devices.elementAt(index);
							from = device.latitude / 1E6 + "," + device.longitude / 1E6;
							break;
						case 4: //'fav'
							index = favoritePlacesGroup.getSelectedIndex();
							FavoritePlace favorite = (FavoritePlace)appModel.favorites.elementAt(index);
							directionsLocationItem.setText("Location: " + favorite.name);
							// Favorites keep a zoom-4 tile position, so the tile is turned back
							// into a micro-degree point before dividing by 1E6.
							Point3D p = new Point3D(favorite.tileX, favorite.tileY, 4);
							GeoPoint favoritePoint = GeoPoint.toLonLat(p);
							from = (favoritePoint.lat / 1E6) + "," +
									(favoritePoint.lon / 1E6);
							break;
						default:
							break;
					}
					to = targetLatitude + "," + targetLongitude;
					String method = routeOptionParams[methodGroup.getSelectedIndex()];
					// When fromSelected is true the stored target is the start of the route and
					// the chosen source its end; otherwise the chosen source is the start.
					if (fromSelected) {
						appModel.requestDirections(to, from, method);
					} else {
						appModel.requestDirections(from, to, method);
					}
					display.setCurrent(directionsList);
				}
			} else if (c == favoritePlacesCommand) {
				Log.sync();
				display.setCurrent(favoriteList);
			} else if (c == saveFavoriteCommand) {
				Log.sync();
				// From businessList the form is prefilled from the selected result; from
				// favoriteList the fields keep whatever they last held.
				if (s == businessList) {
					// filled from the selected search result, as its popup's Add to Favorites does
					onSearchResultAction(0, businessList.getSelectedIndex());
				}
				display.setCurrent(saveFavoriteForm);
			} else if (c == editCommand) {
				Log.sync();
				// fillEditFavoriteForm records selectedFavorite and the favorite's store id, which
				// the Save branch for editFavoriteForm relies on.
				fillEditFavoriteForm();
				display.setCurrent(editFavoriteForm);
			} else if (c == deleteCommand) {
				Log.sync();
				// The index is stored now, and the removal happens in onScreenClosed when the
				// dialog closes for favoriteList.
				selectedFavorite = favoriteList.getSelectedIndex();
                FavoritePlace favorite = (FavoritePlace)appModel.favorites.elementAt(selectedFavorite);
        		confirmDialog.setOptions(getString(191, "Yes"), getString(192, "No"));
				showPopup(favoriteList, getString(184, "Delete Favorite"),
						getString(183, "Are you sure?") + " " + favorite.name + "?");
			} else if (c == devicesCommand) {
				Log.sync();
				// The model is refreshed before the device list is shown.
				appModel.refresh();
				display.setCurrent(deviceList);
			} else if (c == deviceHistoryCommand) {
                // selectDevice(0) keeps the current selection; selectedDevice is later used by the
                // history event menu actions for the device ID.
                Device device = selectDevice(0);
                appModel.selectedDevice = device;
				deviceIdItem.setText(device.deviceId);
				display.setCurrent(deviceHistoryForm);
			} else if (c == getHistoryCommand) {
				// A missing date shows the error alert over this form and sends nothing.
				if (historyDateField.getDate() == null) {
					showAlert(s, getString(185, "Validation Errors"),
							" " + getString(186, "Date is not valid") + "\n" +
							getString(187, "Choose a valid date"), true);
					return;
				}
				String deviceId = deviceIdItem.getText();
				Date date = historyDateField.getDate();
				Log.info("ConfigManager", "> requestHistoryList - date: " + date.toString());
				// searchMode is set to 2, and the event vector and history list are emptied before
				// the request, so rows from an earlier date do not stay among the new ones.
				appModel.searchMode = 2;
				appModel.historyDate = DateUtil.formatDate(date);
				appModel.historyEvents = new Vector();
				appModel.tracker.historyList.deleteAll();
				// The device ID comes from the item on the form and the date from
				// DateUtil.formatDate.
				String params = "deviceID=" + deviceId + "&date=" + appModel.historyDate;
				appModel.sendRequest("http://www.tracker.example/gTraker/datamgr?" + params, "", false,
						false, true);
				display.setCurrent(historyList);
			} else if (c == deviceZonesCommand) {
                // Unlike other device commands this reads deviceList's selection directly, without
                // selectDevice.
                appModel.selectedDevice = (Device)appModel.devices.elementAt(deviceList.getSelectedIndex());
                appModel.loadZones();
				display.setCurrent(zoneList);
			} else if (c == detailsCommand) {
                // Mode 0 shows the selected row; Next and Previous pass 1 and -1 to step with
                // wraparound.
                showDeviceDetails(0);
			} else if (c == eventDetailsCommand) {
                showEventDetails(0);
			} else if (c == nextCommand) {
				if (s == deviceDetailsForm) {
					showDeviceDetails(1);
				} else if (s == eventDetailsForm) {
					showEventDetails(1);
				}
			} else if (c == previousCommand) {
				if (s == deviceDetailsForm) {
					showDeviceDetails(-1);
				} else if (s == eventDetailsForm) {
					showEventDetails(-1);
				}
			} else if (c == sendSmsCommand) {
				toDeviceItem.setText(selectDevice(0).deviceId);
				display.setCurrent(sendSmsForm);
			} else if (c == updateLocationCommand) {
				// no action
			} else if (c == sendSmsSubmitCommand) {
				// no action
			} else if (c == mapDisplayCommand) {
				// Both values stay 0 if the screen matches none of the branches, and the map then
				// centers on latitude 0, longitude 0.
				double latitude = 0, longitude = 0;
				if ((currentScreen == deviceList) ||
						(currentScreen == deviceDetailsForm)) {
					Device device = selectDevice(0);
					latitude = device.latitude;
					longitude = device.longitude;
				} else if ((currentScreen == historyList) ||
						(currentScreen == eventDetailsForm)) {
					// History events are Device objects in appModel.historyEvents, indexed by
					// historyList's selection, which selectEvent keeps in step while the event
					// details form is used.
					Device dd = (Device)appModel.historyEvents.elementAt(historyList.getSelectedIndex());
					latitude = dd.latitude;
					longitude = dd.longitude;
				} else if ((currentScreen == favoriteList)) {
					Marker m = (Marker)appModel.favoriteMarkers.elementAt(favoriteList.getSelectedIndex());
					latitude = m.location.lat;
					longitude = m.location.lon;
				} else if ((currentScreen == zoneList)) {
					Marker m = (Marker)appModel.zoneResults.elementAt(zoneList.getSelectedIndex());
					latitude = m.location.lat;
					longitude = m.location.lon;
				} else if ((currentScreen == trafficList)) {
					Marker m = (Marker)appModel.trafficResults.elementAt(trafficList.getSelectedIndex());
					latitude = m.location.lat;
					longitude = m.location.lon;
				} else if ((currentScreen == businessList)) {
					Marker m = (Marker)appModel.businessResults.elementAt(businessList.getSelectedIndex());
					latitude = m.location.lat;
					longitude = m.location.lon;
				} else if ((currentScreen == directionsList)) {
					Marker m = (Marker)appModel.directionsResults.elementAt(directionsList.getSelectedIndex());
					latitude = m.location.lat;
					longitude = m.location.lon;
				}
				// Device and marker coordinates are stored as integer micro-degrees (degrees x
				// 1E6), and GeoPoint takes longitude first.
				mapCanvas.mapController.centerOn(new GeoPoint((int)longitude, (int)latitude), 4);
				returnToMap();
			} else if (c == weatherForecastCommand) {
				// showWeather clears and refills the forecast list before it is shown here; for
				// traffic, showWeather re-centers the map and shows it itself.
				showWeather(false);
				display.setCurrent(forecastList);
			} else if (c == trafficAccidentsCommand) {
				showWeather(true);
			} else if ((c == myLocationCommand) && (appModel.getLocation() != null)) {
                Coordinates qualifiedCoordinates = appModel.getLocation().getQualifiedCoordinates();
                // The fix is in degrees, so it is scaled to micro-degrees and passed longitude
                // first; for example latitude 40.5 becomes 40500000.
                mapCanvas.mapController.centerOn(new GeoPoint((int)(qualifiedCoordinates.getLongitude() * 1e6),
                        (int)(qualifiedCoordinates.getLatitude() * 1e6)), 4);
				returnToMap();
			} else if (c == trackDeviceCommand) {
				Device device = selectDevice(0);
				// Device coordinates are already integer micro-degrees and go to GeoPoint
				// unscaled; the model is asked to focus the device after the map is shown.
				mapCanvas.mapController.centerOn(new GeoPoint(device.longitude, device.latitude), 4);
				returnToMap();
                appModel.focusDevice(device);
			} else if (c == directionsFromHereCommand) {
				Log.sync();
				// true makes the selected item the start of the route and false, for Directions to
				// Here, its end; showDirections keeps this in fromSelected.
				showDirections(s, true);
			} else if (c == directionsToHereCommand) {
				Log.sync();
				showDirections(s, false);
			} else if (c == placeCallCommand) {
				Log.sync();
				String phoneNumber;
				// Only the device list supplies a number, the device ID; the other screens give
				// null or an empty string, on which callPhone returns without dialing.
				if ((s == businessList)) {
					appModel.businessResults.elementAt(businessList.getSelectedIndex());
					phoneNumber = null;
				} else if ((s == deviceList)) {
					Device info = (Device)appModel.devices.elementAt(deviceList.getSelectedIndex());
					phoneNumber = info.deviceId;
				} else {
					phoneNumber = "";
				}
				callPhone(phoneNumber);
			} else if (c == registerCommand) {
				Log.sync();
				// On accountForm the command opens the registration form; on registerForm it
				// validates and submits.
				if (s == accountForm) {
					display.setCurrent(registerForm);
				} else {
					// validate input
					if ((firstNameField.getString().length() == 0)
							|| (lastNameField.getString().length() == 0)
							|| (emailField.getString().length() == 0)
							|| (passwordField.getString().length() == 0)
							|| (mobileField.getString().length() == 0)
							|| (accountAddressField.getString().length() == 0)
							|| (accountCityField.getString().length() == 0)
							|| (accountStateField.getString().length() == 0)
							|| (postalCodeField.getString().length() == 0)
							|| (accountCountryField.getString().length() == 0)) {
						// Reached when any of the ten registration fields is empty.
						showAlert(s, getString(185, "Validation Errors"),
								" " + getString(190, "Invalid input. Please correct and try again.") + ".", true);
						return;
					}
					if ((emailField.getString().indexOf(' ') != -1)
							|| (emailField.getString().indexOf('@') == -1)
							|| (emailField.getString().indexOf('.') == -1)) {
						showAlert(s, getString(185, "Validation Errors"),
								" " + getString(190, "Invalid Email. Please correct and try again.") + ".", true);
						return;
					}
					// The mobile number must pass DateUtil.isDigits before registration starts.
					if (!DateUtil.isDigits(mobileField.getString())) {
						showAlert(s, getString(185, "Validation Errors"),
								" " + getString(190, "Invalid Phone Number. Please correct and try again.") + ".", true);
						return;
					}
					activationWaitItem.setText(
							"\nWe are registering your information to create a new account.\n\n");
					// The mobile number becomes the model's phone number before the thread starts.
					appModel.phoneNumber = mobileField.getString();
					display.setCurrent(activationForm);
					// registering is set before the thread starts, so setStatus takes the new
					// account id from the result message and Back on the activation form returns
					// to registerForm.
					registering = true;
					(new RegistrationThread(this)).start();
				}
			} else if (c == saveCommand) {
				Log.sync();
				// The Save branches are separate ifs keyed on the screen, so only the one matching
				// s runs; the account branch returns early.
				if (s == saveFavoriteForm) {
					if (favNameField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Invalid input") + ".", true);
						return;
					}
					// The items hold the zoom-4 tile position, x under the longitude label. The text
					// must be a plain integer, or parseInt throws and the outer catch only logs the
					// error.
					FavoritePlace favorite = new FavoritePlace(0,
							Integer.parseInt(favLongitudeItem.getText()),
							Integer.parseInt(favLatitudeItem.getText()),
							favNameField.getString(),
							favPhoneField.getString(),
							new PostalAddress(favAddressField.getString(),
									favCityField.getString(),
									favStateField.getString(),
									favCountryField.getString()));
					// The new favorite is built with id 0 and gets its id from the store; it is
					// then appended to the model vector, the markers and all three views, keeping
					// their indexes aligned.
					favorite.id = appModel.favoriteStore.add(favorite);
					appModel.favorites.addElement(favorite);
					appModel.addFavoriteMarker(favorite);
					appModel.tracker.favoritePlacesGroup.append(favorite.name, AppModel.icons[25]);
					appModel.tracker.favoritesGroup.append(favorite.name, AppModel.icons[25]);
					appModel.tracker.favoriteList.append(favorite.name, AppModel.icons[25]);
				}
				if (s == editFavoriteForm) {
					if (editNameField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Invalid input") + ".", true);
						return;
					}
					// The edited favorite keeps the store id that fillEditFavoriteForm recorded,
					// so the update targets the existing record.
					FavoritePlace favorite = new FavoritePlace(
							editingFavoriteId,
							Integer.parseInt(editLongitudeItem.getText()),
							Integer.parseInt(editLatitudeItem.getText()),
							editNameField.getString(),
							editPhoneField.getString(),
							new PostalAddress(editAddressField.getString(),
									editCityField.getString(),
									editStateField.getString(),
									editCountryField.getString()));

					// The edit replaces the entry at selectedFavorite, which fillEditFavoriteForm
					// set. The store, marker and three list views are updated at that same index
					// to keep them aligned.
					appModel.favorites.setElementAt(favorite, selectedFavorite);
					appModel.favoriteStore.update(favorite);
					Marker favoriteMarker = (Marker)appModel.favoriteMarkers.elementAt(selectedFavorite);
					favoriteMarker.text = favorite.name;
					favoriteMarker.label = favorite.address.toString();
					appModel.tracker.favoritePlacesGroup.set(selectedFavorite, favorite.name, AppModel.icons[25]);
					appModel.tracker.favoritesGroup.set(selectedFavorite, favorite.name, AppModel.icons[25]);
					appModel.tracker.favoriteList.set(selectedFavorite, favorite.name, AppModel.icons[25]);
				}
				if (s == accountForm) {
					// An account id is accepted only when exactly 12 characters long; the other
					// three fields only need to be non-empty.
					if (accountIdField.getString().length() != 12) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Account is invalid,\nplease try again.") + ".", true);
						return;
					}
					if (phoneNumberField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Device phone number is invalid,\nplease try again.") + ".", true);
						return;
					}
					if (userNameField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "User name is invalid,\nplease try again.") + ".", true);
						return;
					}
					if (phoneNameField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Phone name is invalid,\nplease try again.") + ".", true);
						return;
					}
					activationWaitItem.setText(
							"\nWe are registering your information to create a new account.\n\n");
					// The form values go into the model before the validation thread starts.
					appModel.phoneNumber = phoneNumberField.getString();
					appModel.accountId = accountIdField.getString();
                    appModel.userName = userNameField.getString();
					appModel.phoneName = phoneNameField.getString();
					// Back and Exit are removed so the activation screen offers neither while
					// validation runs; setStatus adds Exit back when a result arrives.
					activationForm.removeCommand(backCommand);
					activationForm.removeCommand(exitCommand);
					display.setCurrent(activationForm);
					// With registering false, setStatus does not parse an account id from the
					// result, and Back on the activation screen leads to accountForm.
					registering = false;
					(new ValidationThread(this)).start();
					// Returning here skips the settings branches below.
					return;
				}
				if (s == gpsSettingsForm) {
					// Only emptiness is checked; text that Integer.parseInt rejects throws into
					// the outer catch, which logs it. If the distance fails to parse, refreshRate
					// has already changed in the model but the config is not saved.
					if (refreshRateField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"),
								" " + getString(190, "Device refresh rate is zero" +
										"\n,valid value is greater than 60,\n" +
										"please try again.") + ".", true);
						return;
					}
					if (distanceField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "GPS distance filter is zero,\nvalid value is " +
										"greater than 100,\nplease try again.") + ".", true);
						return;
					}
					appModel.refreshRate = Integer.parseInt(refreshRateField.getString());
					appModel.distance = Integer.parseInt(distanceField.getString());
					appModel.configStore.save();
				} else if (s == trackingSettingsForm) {
					if (trackRefreshField.getString().length() == 0) {
						showAlert(s, getString(185, "Validation Errors"), " " +
								getString(190, "Invalid input") + ".", true);
						return;
					}
					appModel.trackRefreshRate = Integer.parseInt(trackRefreshField.getString());
					// Index 0, Yes, sets trackMe to true.
					appModel.trackMe = trackMeGroup.getSelectedIndex() == 0;
					appModel.configStore.save();
				} else if (s == languageList) {
					String locale = null;
					// Without a bundle only the config is saved.
					if (hasResources) {
						try {
							// The rebuild order matters: the new index and language go in first,
							// then the new resource manager, so initCommands creates every command
							// and item with the new strings and buildScreens places them on new
							// screens and a new canvas.
							appModel.languageIndex = languageList.getSelectedIndex();
							appModel.applyLanguage();
							locale = localeCodes[appModel.languageIndex];
							resourceManager =  ResourceManager.getManager("gTrakerMidlet", locale);
							initCommands();
							buildScreens();
							// the scale bar of the new map canvas, as startApp makes it
							appModel.scaleBar = new ScaleBar(mapCanvas);
							returnToMap();
						} catch (Exception e) {
							Log.info("gTrakeriRunner", "setLocale ERROR - locale:" + locale + ", " + e);
						}
					}
					// Saved whether or not the language switch succeeded.
					appModel.configStore.save();
				} else if (s == mapSettingsForm) {
					appModel.setMeasureSystem(measureGroup.getSelectedIndex());
					appModel.temperatureUnit = temperatureGroup.getSelectedIndex();
					// The two numeric fields are parsed without checks; non-numeric text throws
					// into the outer catch after the measure system and temperature unit are
					// already set, leaving mapType and the config save undone.
					appModel.trafficRange = Integer.parseInt(trafficRangeField.getString());
					appModel.weatherDays = Integer.parseInt(weatherDaysField.getString());
					// The map is only redrawn when the type actually changes, which avoids a
					// needless tile reload.
					// The keys and the menu bar change the map's type without the model, so the
					// pick is compared with the map's.
					appModel.mapType = mapTypeGroup.getSelectedIndex();
					if (Config.mapStyle != appModel.mapType) {
                        Config.mapStyle = appModel.mapType;
						mapCanvas.mapController.redraw();
					}
					appModel.configStore.save();
				}
			} else if (c == backCommand) {
				// Back follows a fixed map from each screen to its parent, for example device
				// details, history form, SMS, zones, forecast and traffic all lead to the device
				// list; any screen not listed returns to the map.
				if ((s == settingsList) || (s == deviceList) ||
						(s == searchMenuList) || (s == helpList) ||
						(s == favoriteList)) {
					returnToMap();
				} else if ((s == accountForm) || (s == gpsSettingsForm)
						|| (s == mapSettingsForm) || (s == languageList)
						|| (s == trackingSettingsForm)) {
					display.setCurrent(settingsList);
				} else if ((s == deviceDetailsForm) || (s == deviceHistoryForm)
						|| (s == sendSmsForm) || (s == zoneList)
						|| (s == forecastList) || (s == trafficList)) {
					display.setCurrent(deviceList);
				} else if (s == eventDetailsForm) {
					display.setCurrent(historyList);
				} else if ((s == helpForm) || (s == fastKeysForm) ||
						(s == aboutForm) || (s == deviceHelpForm) ||
						(s == deviceHistoryHelpForm) ||
						(s == favoritePlacesHelpForm) ||
						(s == settingsHelpForm) || (s == searchesHelpForm)) {
					display.setCurrent(helpList);
				} else if ((s == editFavoriteForm) ||	(s == saveFavoriteForm)) {
					display.setCurrent(favoriteList);
				} else if ((s == findAddressForm) || (s == searchHistoryList) 
						|| (s == businessSearchForm) || (s == getDirectionsForm)
						|| (s == poiForm) || (s == searchResultsList) || (s == placemarkSearchForm)) {
					display.setCurrent(searchMenuList);
				} else if (s == directionsList) {
					display.setCurrent(getDirectionsForm);
				} else if (s == directionsForm) {
					// Returns to the screen that showDirections or showDeviceDirections recorded.
					display.setCurrent(directionsReturnScreen);
				} else if (s == historyList) {
					display.setCurrent(deviceHistoryForm);
				} else if (s == activationForm) {
					// registering, set by the Register submit or the account Save, decides which
					// form the activation screen goes back to.
					if (registering) {
						display.setCurrent(registerForm);
					} else {
						display.setCurrent(accountForm);
					}
				} else if (s == businessList) {
					display.setCurrent(searchMenuList);
				} else {
					display.setCurrent(mapCanvas);
				}
			}
		} catch (Exception ex) {
			Log.error("gTrakeriRunner", "commandAction cmd: " + c.getLabel() + ", Error: " + ex);
		}
	}

	/**
	 * Logs the pause of the application.
	 */
	public static void pauseApp() {
		// Static and only logs; callPhone calls it before reporting the pause.
		Log.info("gTrakeriRunner", "pauseApp...");
	}

	/**
	 * Saves the settings and destroys the MIDlet.
	 */
	private void exitApp() {
		Log.info("gTrakeriRunner", "exit...");
        try {
            // The config is saved before notifyDestroyed; if either throws, the error is logged
            // and the MIDlet keeps running.
            appModel.configStore.save();
            midlet.notifyDestroyed();
        } catch (Exception ex) {
			Log.error("gTrakeriRunner", "exit - " + ex);
        }
    }
   
    /**
     * Shows help menu.
     */
	public final void showHelpMenu() {
		// Row indexes follow helpItems; a negative index, with no selection, matches no case and
		// nothing changes.
		switch (helpList.getSelectedIndex()) {
		case 0:	
			display.setCurrent(helpForm);
			break;
		case 1:
			display.setCurrent(fastKeysForm);
			break;
		case 2:
			display.setCurrent(deviceHelpForm);
			break;
		case 3:
			display.setCurrent(deviceHistoryHelpForm);
			break;
		case 4:
			display.setCurrent(favoritePlacesHelpForm);
			break;
		case 5:
			display.setCurrent(settingsHelpForm);
			break;
		case 6:
			display.setCurrent(searchesHelpForm);
			break;
		case 7:
			display.setCurrent(aboutForm);
			break;
		}
	}
    


    /**
     * Executes search query.
     *
     * @param s current screen.
     */
    private void doSearch(Displayable s) {
		// Reads the Near group of the form that was submitted; the placemark group is used
		// whenever s is neither the business nor the POI form.
		int method = 0;

    	double x = 0;
    	double y = 0;

		if (s == businessSearchForm) {
			method = businessNearGroup.getSelectedIndex();
		} else if (s == poiForm) {
			method = poiNearGroup.getSelectedIndex();
		} else {
			method = placemarkNearGroup.getSelectedIndex();
		}
		String near = "";
		// Each source yields degrees in x (longitude) and y (latitude) plus "lat,lon" text; for
		// example a device at 40500000, -121600000 gives near "40.5,-121.6". The typed address,
		// case 2, leaves x and y at 0.
		switch (method) {
			case 0:  //'loc'
                if (appModel.getLocation() == null) {
					// Without a fix the search stops here and the screen is not switched.
					return;
                }
                Coordinates l = appModel.getLocation().getQualifiedCoordinates();
				x = l.getLongitude();
				y = l.getLatitude();
				near = y + "," + x;
				break;
			case 1:  //'map'
				GeoPoint gp = mapCanvas.mapController.getCenterCoords();
				x = gp.lon / 1E6;
				y = gp.lat / 1E6;
				near = y + "," + x;
				break;
			case 2:  //'add'
				near = nearField.getString();
				break;
			case 3: //'dev'
				int index = devicesGroup.getSelectedIndex();
				Device device = (Device)appModel.devices.elementAt(index);
				x = device.longitude / 1E6;
				y = device.latitude / 1E6;
				near = y + "," + x;
				break;
			case 4: //'fav'
				index = favoritePlacesGroup.getSelectedIndex();
				FavoritePlace favorite = (FavoritePlace)appModel.favorites.elementAt(index);
				Point3D p = new Point3D(favorite.tileX, favorite.tileY, 4);
				GeoPoint gp2 = GeoPoint.toLonLat(p);
				x = gp2.lon / 1E6;
				y = gp2.lat / 1E6;
				near = y  + "," + x;
				break;
		}
		if (s == poiForm) {
			// Scales back to micro-degrees, so y 40.5 becomes 40500000, to find the tile at the
			// current Config.zoom.
			double latitude = y * 1E6;
			double longitude = x * 1E6;
			new StringBuffer("> poiSearch - x:").append(longitude).append(", y:").append(latitude).toString();
			Log.sync();
			appModel.searchMode = 4;
			// tile of the point and the corners of the tiles around it
			Point3D tile = GeoPoint.fromLonLat(new GeoPoint((int) longitude, (int) latitude), Config.zoom);
			GeoPoint.toLonLat(new Point3D(tile.posX - 1, tile.posY - 1, tile.posZ));
			GeoPoint.toLonLat(new Point3D(tile.posX + 1, tile.posY + 1, tile.posZ));
		} else {
			String name = "";
			if (s == businessSearchForm) {
				name = businessNameField.getString();
			} else {
			    // For the placemark form the query text is the poiQueries entry at the category
			    // index.
			    name = poiQueries[categoriesGroup.getSelectedIndex()];
	        }
			Log.info("ConfigManager", "> businessSearch - name:" + name + ", near:" + near);
			appModel.searchMode = 4;
			// Results are reset before the request so the list shows only this search; name and
			// near are URL-encoded and the model's requestSuffix is appended.
			appModel.businessResults = new Vector();
			appModel.tracker.businessList.deleteAll();
			appModel.sendRequest("http://www.tracker.example/gTraker/geo?cmd=bus&name=" + UrlEncoder.encode(name)
					+ "&near=" + UrlEncoder.encode(near) + appModel.requestSuffix, "", false, false, true);
		}
		// Both branches end on the business list.
		display.setCurrent(businessList);
    }

    /**
     * Shows directions screen.
     *
     * @param screen reference to the screen to return.
     * @param destination current destination.
     */
    private void showDirections(Displayable screen, boolean destination) {
		// The form is emptied and refilled so its three items always appear in the same order,
		// whichever screen called.
		directionsForm.deleteAll();
		directionsForm.append(directionsLocationItem);
		directionsForm.append(methodGroup);
		directionsForm.append(directionsSourceGroup);
		fromSelected = destination;
		// With destination true, the item is labeled From, as the selected item starts the route,
		// and the source group To; with false the labels swap.
		directionsLocationItem.setLabel(destination ? fromLabel :  toLabel);
		// Each branch stores the target in degrees by dividing micro-degrees by 1E6; a screen
		// matching none leaves the previous target in place.
		if ((screen == deviceList) || (screen == deviceDetailsForm)) {
		    Device dd = selectDevice(0);
		    directionsLocationItem.setText("Device: " + dd.deviceId);
		    targetLongitude = dd.longitude / 1E6;
		    targetLatitude = dd.latitude / 1E6;
		} else if ((screen == historyList) || (screen == eventDetailsForm)) {
		    Device dd = selectEvent(0);
		    directionsLocationItem.setText("Location at: " + dd.deviceId);
		    targetLongitude = dd.longitude / 1E6;
		    targetLatitude = dd.latitude / 1E6;
		} else if ((screen == favoriteList)) {
			int index = favoriteList.getSelectedIndex();
			FavoritePlace favorite = (FavoritePlace)appModel.favorites.elementAt(index);
			directionsLocationItem.setText("Location: " + favorite.name);
			// Favorites are kept as zoom-4 tile positions and converted back to a point here.
			Point3D p = new Point3D(favorite.tileX, favorite.tileY, 4);
			GeoPoint gp = GeoPoint.toLonLat(p);
		    targetLongitude = gp.lon / 1E6;
		    targetLatitude = gp.lat / 1E6;
		} else if ((screen == businessList)) {
			Marker m = (Marker)appModel.businessResults.elementAt(businessList.getSelectedIndex());
			directionsLocationItem.setText("Location: " + m.text);
		    targetLongitude = m.location.lon / 1E6;
		    targetLatitude = m.location.lat / 1E6;
		}
		directionsSourceGroup.setLabel(destination ? toLabel :  fromLabel);
		display.setCurrent(directionsForm);
		// Back on directionsForm returns to this screen.
		directionsReturnScreen = screen;
    }
    
    /**
     * Fills the edit form with the selected favorite.
     */
    private void fillEditFavoriteForm() {
    	// Reads favoriteList's selection, so callers such as onFavoriteAction must set it first;
    	// the index and store id stay in fields for the later Save.
    	selectedFavorite = favoriteList.getSelectedIndex();
        FavoritePlace favorite = (FavoritePlace)appModel.favorites.elementAt(selectedFavorite);
        editingFavoriteId = favorite.id;
        editNameField.setString(favorite.name);
        editPhoneField.setString(favorite.phone);
        editAddressField.setString(favorite.address.address);
        editCityField.setString(favorite.address.city);
        editStateField.setString(favorite.address.state);
        editCountryField.setString(favorite.address.country);
		// tileY goes into the latitude item and tileX into the longitude item, the order in which
		// Save parses them back; StringBuffer.append turns the ints into text.
		editLatitudeItem.setText(new StringBuffer().append(favorite.tileY).toString());
		editLongitudeItem.setText(new StringBuffer().append(favorite.tileX).toString());
    }
    
    /**
     * Resets the search and directions forms.
     */
    public final void resetForms() {
    	// Puts the search and directions forms back to their starting items; it is public so code
    	// outside this class can reset them.
    	resetPlacemarkSearchForm();
    	resetBusinessForm();
	    // The POI form holds only its Near group.
	    poiForm.deleteAll();
	    poiForm.append(poiNearGroup);

	    directionsForm.deleteAll();
	    directionsForm.append(directionsLocationItem);
	    directionsForm.append(methodGroup);
	    directionsForm.append(directionsSourceGroup);
    }
    
    /**
     * Resets placemark search form.
     */
    private void resetPlacemarkSearchForm() {
        placemarkSearchForm.deleteAll();
        placemarkSearchForm.append(categoriesGroup);
        placemarkSearchForm.append(placemarkNearGroup);
    }
    
    /**
     * Resets business form.
     */
    private void resetBusinessForm() {
        businessSearchForm.deleteAll();
        businessSearchForm.append(businessNameField);
        businessSearchForm.append(businessNearGroup);
    }

    /**
     * Shows search menu.
     */
	public final void openSearchMenu() {
		// Indexes follow searchItems; case 4 shows the last business results without a new
		// request.
		switch (searchMenuList.getSelectedIndex()) {
		case 0:	
			display.setCurrent(findAddressForm);
			break;
		case 1:
	    	// The business and placemark forms are rebuilt on each open, just before they are
	    	// shown.
	    	resetBusinessForm();
			display.setCurrent(businessSearchForm);
			break;
		case 2:
	    	resetPlacemarkSearchForm();
			display.setCurrent(placemarkSearchForm);
			break;
		case 3:
			display.setCurrent(getDirectionsForm);
			break;
		case 4:
			display.setCurrent(businessList);
			break;
		case 5:
			display.setCurrent(searchHistoryList);
			break;
		}
	}
    
    /**
     * Shows weather forecast or traffic accidents for the selected item.
     */
    private void showWeather(boolean traffic) {
		// currentScreen, set at the start of commandAction, decides whose selected row supplies
		// the coordinates, the list title and the address.
		double latitude = 0;
		double longitude = 0;
		if (currentScreen == deviceList) {
            Device d = selectDevice(0);
			weatherAddress = d.address;
			forecastList.setTitle(getString(68, "Weather: ") + d.deviceId);
			latitude = d.latitude;
			longitude = d.longitude;
		} else if (currentScreen == historyList) {
            Device d = (Device)appModel.historyEvents.elementAt(historyList.getSelectedIndex());
			weatherAddress = d.address;
			forecastList.setTitle(getString(68, "Weather: ") + d.deviceId);
			latitude = d.latitude;
			longitude = d.longitude;
		} else if (currentScreen == favoriteList) {
            Marker d = (Marker)appModel.favoriteMarkers.elementAt(favoriteList.getSelectedIndex());
			// For markers the address is parsed from the marker's label text.
			weatherAddress = new PostalAddress(d.label);
			forecastList.setTitle(getString(68, "Weather: ") + d.text);
			latitude = d.location.lat;
			longitude = d.location.lon;
		} else if (currentScreen == zoneList) {
            Marker d = (Marker)appModel.zoneResults.elementAt(zoneList.getSelectedIndex());
			weatherAddress = new PostalAddress(d.label);
			forecastList.setTitle(getString(68, "Weather: ") + d.text);
			latitude = d.location.lat;
			longitude = d.location.lon;
		} else if (currentScreen == businessList) {
            Marker d = (Marker)appModel.businessResults.elementAt(businessList.getSelectedIndex());
			weatherAddress = new PostalAddress(d.label);
			forecastList.setTitle(getString(68, "Weather: ") + d.text);
			latitude = d.location.lat;
			longitude = d.location.lon;
		}

		if (traffic) {
			// The traffic request gets degrees, while centerOn takes micro-degrees, longitude first.
			appModel.requestTraffic(latitude / 1E6, longitude / 1E6);
			mapCanvas.mapController.centerOn(new GeoPoint((int)longitude, (int)latitude), 4);
			returnToMap();

		} else {        
            forecastList.deleteAll();
            // The forecast list gets two rows, the street address and "city, state", before the
            // weather request is made.
            forecastList.append(weatherAddress.address, AppModel.weatherIcon);
            forecastList.append(weatherAddress.city + ", " + weatherAddress.state, AppModel.weatherIcon);
            appModel.requestWeather(latitude / 1E6, longitude / 1E6);
		}
    }

    /**
     * Shows device details form.
     *
     * @param mode 1 is next, -1 is previous
     */
    private void showDeviceDetails(int mode) {
		// Stepping and filling are separate so marker menus can fill the form for a given device
		// without moving through the list.
		Device item = selectDevice(mode);
		fillDeviceDetails(item);
    }

    /**
     * Fills device details form.
     *
     * @param item source device information.
     */
    private void fillDeviceDetails(Device item) {
		// The display items take text only, so numbers go through StringBuffer.append to become
		// strings; the form is shown at the end.
		detailDeviceId.setText(item.deviceId);
		detailDeviceName.setText(item.deviceName);
		detailLatitude.setText(item.latitudeText);
		detailLongitude.setText(item.longitudeText);
		detailAltitude.setText(new StringBuffer().append(item.altitude).toString());
		detailSpeed.setText(new StringBuffer().append(item.speed).toString());
		// online true shows OK and false shows Not OK.
		detailStatus.setText((item.online) ? "OK" : "Not OK");
		detailHeading.setText(item.heading);
		detailAccuracy.setText(new StringBuffer().append(item.accuracy).toString());
		detailRefreshRate.setText(new StringBuffer().append(item.refreshRate).toString());
		detailDistance.setText(new StringBuffer().append(item.distance).toString());
		detailAddress.setText(item.address.address);
		detailCity.setText(item.address.city);
		detailState.setText(item.address.state);
		detailCountry.setText(item.address.country);
    	display.setCurrent(deviceDetailsForm);
    }

    /**
     * Shows event details form.
     *
     * @param mode 1 is next, -1 is previous
     */
    private void showEventDetails(int mode) {
		Device item = selectEvent(mode);
		fillEventDetails(item);
    }

    /**
     * Fills event details form.
     *
     * @param item source device information.
     */
    private void fillEventDetails(Device item) {
        // Mirrors fillDeviceDetails for a history event, showing the event form at the end.
        eventDeviceId.setText(item.deviceId);
        eventDeviceName.setText(item.deviceName);
        eventLatitude.setText(item.latitudeText);
        eventLongitude.setText(item.longitudeText);
        eventAltitude.setText(new StringBuffer().append(item.altitude).toString());
        eventSpeed.setText(new StringBuffer().append(item.speed).toString());
        eventHeading.setText(item.heading);
        eventAccuracy.setText(new StringBuffer().append(item.accuracy).toString());
        eventRefreshRate.setText(new StringBuffer().append(item.refreshRate).toString());
        eventDistance.setText(new StringBuffer().append(item.distance).toString());
        eventAddress.setText(item.address.address);
        eventCity.setText(item.address.city);
        eventState.setText(item.address.state);
        eventCountry.setText(item.address.country);
    	display.setCurrent(eventDetailsForm);
    }

    /**
     * Selects device from the devices list.
     *
     * @param mode 1 is next, -1 is previous
     *
     * @return Device reference for the specified item.
     */
    private Device selectDevice(int mode) {
		// The index wraps at both ends: with 3 devices, Next from index 2 gives 3, equal to the
		// size, so 0; Previous from 0 gives -1, so 2. Mode 0 keeps the selection. The index is
		// written back so the list and listIndex agree, and the device comes from appModel.devices
		// at that index.
		listIndex = deviceList.getSelectedIndex();
		listIndex += mode;
		if ((mode == 1) && (listIndex == deviceList.size())) {
			listIndex = 0;
		} else if ((mode == - 1) && (listIndex < 0)) {
			listIndex = deviceList.size() - 1;
		}
		deviceList.setSelectedIndex(listIndex, true);
        return (Device)appModel.devices.elementAt(listIndex);
    }

    /**
     * Selects event from the event list.
     *
     * @param mode 1 is next, -1 is previous
     *
     * @return event reference for the specified item.
     */
    private Device selectEvent(int mode) {
        // Same stepping as selectDevice, over historyList and appModel.historyEvents.
        listIndex = historyList.getSelectedIndex();
        listIndex += mode;
        if ((mode == 1) && (listIndex == historyList.size())) {
        	listIndex = 0;
        } else if ((mode == -1) && (listIndex < 0)) {
        	listIndex = historyList.size() - 1;
        }
        historyList.setSelectedIndex(listIndex, true);
        return (Device)appModel.historyEvents.elementAt(listIndex);
    }

    /**
     * Shows popup.
     *
     * @param s current screen.
     * @param title popup title.
     * @param message to show.
     */
    private void showPopup(Displayable s, String title, String message) {
		// The caller's screen is kept for getSavedScreen; the newline after the title and before
		// the message keep them on separate lines in the dialog.
		popupReturnScreen = s;
    	confirmDialog.titleItem.setLabel(title + "\n");
    	confirmDialog.messageItem.setText("\n" + message);
    	display.setCurrent(confirmDialog.screen);
    }

    /**
     * Executes the actions when the confrmation is closed.
     *
     * @param s source screen.
     */
    public final void onScreenClosed(Displayable s) {
		// Dispatches on the screen that opened the popup: favoriteList means the delete popup,
		// mapCanvas the privacy policy popup and activationForm an exit.
		if (s == favoriteList) {
			// Deleting a favorite removes the same index from the store, the model vectors and all
			// three UI lists. Leaving any one of them out would shift later indexes out of step, and
			// each later marker takes its new index as the category its popup acts on.
			FavoritePlace favorite = (FavoritePlace)appModel.favorites.elementAt(selectedFavorite);
			appModel.favoriteStore.delete(favorite.id);
			appModel.favorites.removeElementAt(selectedFavorite);
			appModel.favoriteMarkers.removeElementAt(selectedFavorite);
			// After a removal the later markers move down one place and take their new index as
			// category; for example deleting index 1 of 4 renumbers the old markers 2 and 3 to 1
			// and 2.
			for (int i = selectedFavorite; i < appModel.favoriteMarkers.size(); i++)
				((Marker)appModel.favoriteMarkers.elementAt(i)).category = i;
			appModel.tracker.favoritePlacesGroup.delete(selectedFavorite);
			appModel.tracker.favoritesGroup.delete(selectedFavorite);
			appModel.tracker.favoriteList.delete(selectedFavorite);
			display.setCurrent(favoriteList);
		} else if (s == mapCanvas) {
			display.setCurrent(mapCanvas);
			// The data is refreshed after the map is shown.
			appModel.refresh();
		} else if (s == activationForm) {
			exitApp();
		}
    }

    /**
     * Shows the map.
     */
    public final void returnToMap() {
		display.setCurrent(mapCanvas);
    }

    /**
     * Shows a modal error alert over the given screen.
     */
    private void showAlert(Displayable screen, String title, String message, boolean error) {
    	// create a modal alert
		final Alert alert = new Alert(title, message, null, AlertType.ERROR);
		// With a FOREVER timeout the alert stays until dismissed, and the display then returns to
		// the given screen.
		alert.setTimeout(Alert.FOREVER);
		//now switch to the alert
		display.setCurrent(alert, screen);
    }

    /**
     * Translates message keys into strings in the specified language.
     *
     * @param key message key.
     * @param def default text.
     *
     * @return message text.
     */
    public final String getString(int key, String def) {
        // Falls back to def in three cases: no bundle, a lookup that throws, logged as a warning,
        // or a null result. For example getString(2, "Exit") returns "Exit" whenever the bundle
        // has no string for key 2.
        if (!hasResources) {
            return def;
        }
    	String result = null;
		try {
			result = resourceManager.getString(key);
		} catch (Throwable t) {
			Log.warn("gTrakeriRunner", "R - ERROR - key:" + key);
        }
		if (result == null) {
		    result = def;
		}
        return result;
    }

    /**
     * Places phone call to the specified number.
     *
     * @param phone number
     */
    private void callPhone(String phone) {
		// Null and empty numbers are ignored, which is how screens without a number skip the call.
		if ((phone == null) || (phone.length() == 0)) {
			return;
		}
		try {
			// The app logs a pause and reports itself paused, asks the platform to handle a tel:
			// URI, then asks to be resumed; a platform that cannot handle the request throws
			// ConnectionNotFoundException, which is logged.
			pauseApp();
            midlet.notifyPaused();
			midlet.platformRequest("tel:" + phone);
            midlet.resumeRequest();
		} catch (ConnectionNotFoundException cex) {
			Log.warn("gTrakeriRunner", "callPhone - Error ConnectionNotFoundException:" + phone);
		} catch (Exception ex) {
			Log.warn("gTrakeriRunner", "callPhone - Error calling:" + phone);
		}
    }

	/**
	 * Reaching the map through this method marks the account activated and saves it, so startApp
	 * goes straight to the map on later runs; the data is then refreshed.
	 */
	public final void showScreen(Displayable d) {
		if (d == mapCanvas) {
    		appModel.activated = true;
    		appModel.configStore.save();
    		appModel.refresh();
		}
		display.setCurrent(d);
	}

	public final Display getDisplay() {
		return display;
	}
	
	/**
	 * Returns the screen recorded by the last showPopup.
	 */
	public final Displayable getSavedScreen() {
		return popupReturnScreen;
	}
	
	/**
	 * Shows the activation status message.
	 */
	public final void setStatus(boolean online, String message) {
		// Always shows the activation screen with Exit, whatever the result; an offline result
		// stops here.
		activationMessageItem.setText(message);
        activationForm.addCommand(exitCommand);
		display.setCurrent(activationForm);

		if (!online) return;
		if (registering) {
			// the new account id follows the first '['
			int start = message.indexOf("[") + 1;
			// For example a message containing "[ABCDEFGHIJKL]" gives the twelve characters after
			// '['; with no '[', indexOf gives -1, so start is 0 and the first twelve characters
			// are taken. The message must hold at least twelve characters from start.
			appModel.accountId =  message.substring(start, start + 12);
			appModel.configStore.save();
		}
	}
	
	/**
	 * Draws the zoom buttons and the menu bar.
	 */
	public final void drawMenu(Graphics g) {
		try {
            // The buttons come from images loaded on every call: zoom in at x 10 and zoom out at x
            // 35, both 5 pixels from the top.
            g.drawImage(Image.createImage("/images/zoomin.png"), 10, 5, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Image.createImage("/images/zoomout.png"), 35, 5, Graphics.TOP | Graphics.LEFT);
			// Menu button i sits at menuStartX + i * menuButtonWidth, 25 pixels above the canvas
			// bottom; for example button 2 is at x 45. handleMenuTap inverts this geometry, so the
			// two must change together.
			for (int i = 0; i < mainMenu.length; i++) {
	            g.drawImage(Image.createImage("/images/map_btn_" + mainMenu[i] + ".png"),
						menuStartX + i * menuButtonWidth, mapCanvas.getHeight() - 25, Graphics.LEFT | Graphics.TOP);
	        }
		} catch (Exception e) {
			// A missing image ends drawing with a logged error; buttons drawn before it stay.
			Log.error("gTrakeriRunner", "drawMenu : " + e);
		}
	}
	
	/**
	 * Handles a tap on the menu bar.
	 */
	public final void handleMenuTap(int tapX) {
		// Inverts the drawMenu geometry: tapX 47 gives (47 - 5) / 20 = 2. Integer division
		// truncates toward zero, so any tap left of x 25, including x below 5, gives 0. The case
		// numbers must follow the mainMenu image order.
		int selectedItem =  ((tapX - menuStartX)/ menuButtonWidth);
		switch (selectedItem) {
		case 0:
			display.setCurrent(helpList);
			break;
		case 1:
			// Clears the map fully: search mode off, all four result vectors replaced by empty
			// ones and position following stopped, then a repaint.
			appModel.searchMode = 0;
			appModel.businessResults = new Vector();
			appModel.zoneResults = new Vector();
			appModel.trafficResults = new Vector();
			appModel.directionsResults = new Vector();
			mapCanvas.mapController.followPosition = false;
			mapCanvas.repaint();
			break;
		case 2:
			if (appModel.getLocation() != null) {
                Coordinates qualifiedCoordinates = appModel.getLocation().getQualifiedCoordinates();
                mapCanvas.mapController.centerOn(new GeoPoint((int)(qualifiedCoordinates.getLongitude() * 1e6),
                        (int)(qualifiedCoordinates.getLatitude() * 1e6)), 4);
				returnToMap();
			}
			break;
		case 3:
			
			// Only sets appModel.trafficRequested; no request is made here.
			appModel.trafficRequested = true;
			break;
		case 4:
			appModel.refresh();
			display.setCurrent(deviceList);
			break;
		case 5:
			display.setCurrent(searchMenuList);
			break;
		case 6:
			display.setCurrent(getDirectionsForm);
			break;
		case 7:
			// Each style button returns early when that style is already active, so the redraw
			// runs only on a change.
			if (Config.mapStyle == 0) return;
            Config.mapStyle = 0;
			mapCanvas.mapController.redraw();
			break;
		case 8:
			if (Config.mapStyle == 1) return;
            Config.mapStyle = 1;
			mapCanvas.mapController.redraw();
			break;
		case 9:
			if (Config.mapStyle == 6) return;
            Config.mapStyle = 6;
			mapCanvas.mapController.redraw();
			break;
		case 10:
			mapCanvas.mapController.toggleTraffic();
			break;
		case 11:
			display.setCurrent(settingsList);
			break;
		case 12:
			display.setCurrent(favoriteList);
			break;
		case 13:
			display.setCurrent(businessList);
			break;
		}
	}

    /**
     * Shows directions screen for the given location.
     *
     * @param from unused source code.
     * @param index unused item index.
     * @param deviceName name shown for the location.
     * @param latitude target latitude.
     * @param longitude target longitude.
     * @param destination current destination.
     */
    private void showDeviceDirections(int from, int index, String deviceName,
    		double latitude, double longitude, boolean destination) {
		// Same layout as showDirections, but the caller passes the name and a target already in
		// degrees, and the location text starts with "Device: " whatever the source.
		directionsForm.deleteAll();
		directionsForm.append(directionsLocationItem);
		directionsForm.append(methodGroup);
		directionsForm.append(directionsSourceGroup);
		fromSelected = destination;
		directionsLocationItem.setLabel(destination ? fromLabel :  toLabel);
	    directionsLocationItem.setText("Device: " + deviceName);
	    targetLongitude = longitude;
	    targetLatitude = latitude;
		directionsSourceGroup.setLabel(destination ? toLabel :  fromLabel);
		display.setCurrent(directionsForm);
		// the marker menus that call this are on the map, where Back returns
		directionsReturnScreen = mapCanvas;
    }

    /**
     * Shows weather at the specified geo location.
     *
     * @param latitude in degrees.
     * @param longitude in degrees.
     */
    private void showWeatherAt(double latitude, double longitude) {
        // Unlike showWeather, no address rows are added before the request.
        forecastList.deleteAll();
    	// Callers pass degrees, as the request takes them.
    	appModel.requestWeather(latitude, longitude);
		display.setCurrent(forecastList);
    }

    /**
     * Moves map to the specifies geo location.
     *
     * @param latitude in degrees.
     * @param longitude in degrees.
     */
    private void moveMapTo(double latitude, double longitude) {
		// Requests traffic at the point before moving the map there.
		appModel.requestTraffic(latitude, longitude);
		// The degrees are scaled back to micro-degrees, longitude first. For example, 40.5
		// becomes 40500000.
		mapCanvas.mapController.centerOn(new GeoPoint((int)(longitude * 1e6), (int)(latitude * 1e6)), 4);
		returnToMap();
    }

	/**
	 * Handles a device menu action.
	 */
	public final void onDeviceAction(int code, int devIndex) {
		// The index addresses appModel.devices; each code picks one action, and callers must use
		// this numbering. Case 0 also moves deviceList's selection so Next and Previous continue
		// from this device.
		Device item = (Device) appModel.devices.elementAt(devIndex);
		switch (code) {
		case 0:
			deviceList.setSelectedIndex(devIndex, true);
			fillDeviceDetails(item);
			break;
		case 1:
			appModel.selectedDevice = item;
			deviceIdItem.setText(item.deviceId);
			display.setCurrent(deviceHistoryForm);
			break;
		case 2:
			mapCanvas.mapController.centerOn(new GeoPoint(item.longitude, item.latitude), 4);
			returnToMap();
			appModel.focusDevice(item);
			break;
		case 3:
			toDeviceItem.setText(item.deviceId);
			display.setCurrent(sendSmsForm);
			break;
		case 4:
			callPhone(item.deviceId);
			break;
		case 5:
			// Codes 5 and 6 both open directions for the device, 5 with it as the end of the route
			// and 6 as the start; degrees come from micro-degrees divided by 1E6.
			showDeviceDirections(1, devIndex,
					item.deviceId, item.latitude / 1E6, item.longitude / 1E6, false);
			break;
		case 6:
			showDeviceDirections(1, devIndex,
					item.deviceId, item.latitude / 1E6, item.longitude / 1E6, true);
			break;
		case 7:
			appModel.selectedDevice = item;
			appModel.loadZones();
			display.setCurrent(zoneList);
			break;
		case 8:
			// Codes 8 and 9 move the map with a traffic request, or show weather, at the device
			// position.
			moveMapTo(item.latitude / 1E6, item.longitude / 1E6);
			break;
		case 9:
			showWeatherAt(item.latitude / 1E6, item.longitude / 1E6);
			break;
		}
	}

	/**
	 * Handles a device history event menu action.
	 */
	public final void onDeviceEventAction(int code, int devEventIndex) {
		// The event index addresses appModel.historyEvents, while codes 2 to 5 take the device ID
		// from appModel.selectedDevice, which must already point at the device whose history is
		// shown.
		Device item = (Device) appModel.historyEvents.elementAt(devEventIndex);
		switch (code) {
		case 0:
			// historyList's selection is not moved here, so Next and Previous on the event form
			// step from the list's own selection.
			fillEventDetails(item);
			break;
		case 1:
			display.setCurrent(historyList);
			break;
		case 2:
			toDeviceItem.setText(appModel.selectedDevice.deviceId);
			display.setCurrent(sendSmsForm);
			break;
		case 3:
			callPhone(appModel.selectedDevice.deviceId);
			break;
		case 4:
			showDeviceDirections(1, devEventIndex,
					appModel.selectedDevice.deviceId, item.latitude / 1E6, item.longitude / 1E6, false);
			break;
		case 5:
			showDeviceDirections(1, devEventIndex,
					appModel.selectedDevice.deviceId, item.latitude / 1E6, item.longitude / 1E6, true);
			break;
		case 6:
			moveMapTo(item.latitude / 1E6, item.longitude / 1E6);
			break;
		case 7:
			showWeatherAt(item.latitude / 1E6, item.longitude / 1E6);
			break;
		}
	}

	/**
	 * Handles a business search result menu action.
	 */
	public final void onSearchResultAction(int code, int index) {
		// Result markers carry micro-degree locations; the cases divide by 1E6 for the
		// degree-based helpers.
		Marker item = (Marker) appModel.businessResults.elementAt(index);
		switch (code) {
		case 0:
			// Fills the save form from the result: the name from the marker text and the address
			// parsed from its label.
			PostalAddress address = new PostalAddress(item.label);
	    	favNameField.setString(item.text);
	    	favAddressField.setString(address.address);
	    	favCityField.setString(address.city);
	    	favStateField.setString(address.state);
	    	favCountryField.setString(address.country);
	    	// favorites keep their zoom-4 tile position
	    	Point3D tile = GeoPoint.fromLonLat(item.location, 4);
	    	// Tile Y goes under Latitude and tile X under Longitude, matching the order in which
	    	// Save parses them.
	    	favLatitudeItem.setText(new StringBuffer().append(tile.posY).toString());
	    	favLongitudeItem.setText(new StringBuffer().append(tile.posX).toString());
			display.setCurrent(saveFavoriteForm);
			break;
		case 1:
			display.setCurrent(businessList);
			break;
		case 2:
			callPhone(null);
			break;
		case 3:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, false);
			break;
		case 4:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, true);
			break;
		case 5:
			moveMapTo(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		case 6:
			showWeatherAt(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		}
	}

	/**
	 * Handles a favorite place menu action.
	 */
	public final void onFavoriteAction(int code, int index) {
		// Selecting the row first lets fillEditFavoriteForm, which reads favoriteList's selection,
		// pick this favorite; the marker index equals the favorite index.
		Marker item = (Marker) appModel.favoriteMarkers.elementAt(index);
		favoriteList.setSelectedIndex(index, true);
		switch (code) {
		case 0:
			fillEditFavoriteForm();
			display.setCurrent(editFavoriteForm);
			break;
		case 1:
	        confirmDialog.setOptions(getString(191, "Yes"), getString(192, "No"));
	        // The delete popup returns to favoriteList, so its close runs the favorite removal in
	        // onScreenClosed at selectedFavorite.
	        selectedFavorite = index;
	        FavoritePlace favorite = (FavoritePlace)appModel.favorites.elementAt(index);
			showPopup(favoriteList, getString(184, "Delete Favorite"),
					getString(183, "Are you sure?") + " " + favorite.name + "?");
			break;
		case 2:
			display.setCurrent(favoriteList);
			break;
		case 3:
			callPhone(null);
			break;
		case 4:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, false);
			break;
		case 5:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, true);
			break;
		case 6:
			moveMapTo(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		case 7:
			showWeatherAt(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		}
	}

	/**
	 * Handles a directions step menu action.
	 */
	public final void onDirectionsAction(int code, int index) {
		// Code 0 shows the directions list, 1 moves the map to the step with a traffic request and
		// 2 shows weather there.
		Marker item = (Marker) appModel.directionsResults.elementAt(index);
		switch (code) {
		case 0:
			display.setCurrent(directionsList);
			break;
		case 1:
			moveMapTo(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		case 2:
			showWeatherAt(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		}
	}

	/**
	 * Handles a device zone menu action.
	 */
	public final void onZoneAction(int code, int index) {
		// Code 0 shows the zone list, 1 and 2 open directions to and from the zone, 3 moves the
		// map and 4 shows weather.
		Marker item = (Marker) appModel.zoneResults.elementAt(index);
		switch (code) {
		case 0:
			display.setCurrent(zoneList);
			break;
		case 1:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, false);
			break;
		case 2:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, true);
			break;
		case 3:
			moveMapTo(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		case 4:
			showWeatherAt(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		}
	}

	/**
	 * Handles a traffic incident menu action.
	 */
	public final void onTrafficAction(int code, int index) {
		// Code 0 shows the traffic list, 1 and 2 open directions to and from the incident, and 3
		// shows weather at it.
		Marker item = (Marker) appModel.trafficResults.elementAt(index);
		switch (code) {
		case 0:
			display.setCurrent(trafficList);
			break;
		case 1:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, false);
			break;
		case 2:
			showDeviceDirections(1, index,
					item.text, item.location.lat / 1E6, item.location.lon / 1E6, true);
			break;
		case 3:
			showWeatherAt(item.location.lat / 1E6, item.location.lon / 1E6);
			break;
		}
	}

	/**
	 * Package-private static accessors give other classes in the package this instance's private
	 * index and forms through a host reference.
	 */
	static void setLastIndex(TrackerMidlet host, int value) {
		host.lastIndex = value;
	}

	static int getLastIndex(TrackerMidlet host) {
		return host.lastIndex;
	}

	/**
	 * Each returns the form held by the given instance; it is null before initCommands has run.
	 */
	static Form businessSearchFormOf(TrackerMidlet host) {
		return host.businessSearchForm;
	}

	static Form placemarkSearchFormOf(TrackerMidlet host) {
		return host.placemarkSearchForm;
	}

	static Form poiFormOf(TrackerMidlet host) {
		return host.poiForm;
	}

	static Form directionsFormOf(TrackerMidlet host) {
		return host.directionsForm;
	}
}
