package com.galvedex.amnote;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int keyBackgroundColor = 2130903747;
    public static int keyTextColor = 2130903749;
    public static int keyboardBackgroundColor = 2130903750;
  }

  public static final class color {
    private color() {}

    public static int OK = 2131034112;
    public static int amnote_header = 2131034140;
    public static int background = 2131034143;
    public static int button = 2131034154;
    public static int button_color = 2131034155;
    public static int default_color = 2131034164;
    public static int delete = 2131034165;
    public static int gray = 2131034212;
    public static int ic_launcher_background = 2131034215;
    public static int item_not_exist = 2131034216;
    public static int light_gray = 2131034217;
    public static int link = 2131034218;
    public static int link_changed = 2131034219;
    public static int link_no_chord = 2131034220;
    public static int pressed_color = 2131035063;
    public static int primary_70 = 2131035064;
    public static int red = 2131035073;
    public static int selected = 2131035080;
    public static int text_color = 2131035087;
    public static int verse_background = 2131035092;
    public static int verse_text = 2131035093;
  }

  public static final class dimen {
    private dimen() {}

    public static int space_to_middle_screen = 2131100764;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_main = 2131165306;
    public static int button_border = 2131165315;
    public static int ic_add = 2131165321;
    public static int ic_category = 2131165329;
    public static int ic_category_add = 2131165330;
    public static int ic_chord = 2131165331;
    public static int ic_chord_add = 2131165332;
    public static int ic_chord_del = 2131165333;
    public static int ic_chord_down = 2131165334;
    public static int ic_chord_ref = 2131165335;
    public static int ic_chord_up = 2131165336;
    public static int ic_close = 2131165339;
    public static int ic_download = 2131165340;
    public static int ic_draft = 2131165341;
    public static int ic_edit = 2131165342;
    public static int ic_exit = 2131165343;
    public static int ic_favorites = 2131165346;
    public static int ic_finger = 2131165347;
    public static int ic_finger_empty = 2131165348;
    public static int ic_finger_x = 2131165349;
    public static int ic_garbage = 2131165350;
    public static int ic_grif_0 = 2131165351;
    public static int ic_grif_1 = 2131165352;
    public static int ic_grif_2 = 2131165353;
    public static int ic_grif_90_0 = 2131165354;
    public static int ic_grif_90_1 = 2131165355;
    public static int ic_grif_90_2 = 2131165356;
    public static int ic_launcher_background = 2131165358;
    public static int ic_launcher_foreground = 2131165359;
    public static int ic_launcher_monochrome = 2131165360;
    public static int ic_left = 2131165361;
    public static int ic_letters = 2131165362;
    public static int ic_menu = 2131165366;
    public static int ic_mynotes = 2131165372;
    public static int ic_note = 2131165373;
    public static int ic_personal = 2131165374;
    public static int ic_pin_open = 2131165375;
    public static int ic_play = 2131165376;
    public static int ic_rcategory = 2131165377;
    public static int ic_right = 2131165378;
    public static int ic_rnote = 2131165379;
    public static int ic_search = 2131165380;
    public static int ic_text_down = 2131165382;
    public static int ic_text_up = 2131165383;
    public static int ic_todo = 2131165384;
    public static int item_background = 2131165385;
    public static int item_selector = 2131165386;
    public static int item_text_color = 2131165387;
    public static int radius_border = 2131165520;
    public static int rounded_corner_bg = 2131165521;
    public static int textview_border = 2131165523;
  }

  public static final class id {
    private id() {}

    public static int action_delete = 2131230781;
    public static int action_download = 2131230783;
    public static int amnote = 2131230800;
    public static int appBar = 2131230807;
    public static int btnAppFile = 2131230831;
    public static int btnCategoryAdd = 2131230832;
    public static int btnChordDown = 2131230833;
    public static int btnChordShow = 2131230834;
    public static int btnChordUp = 2131230835;
    public static int btnCloseMenu = 2131230836;
    public static int btnDownload = 2131230837;
    public static int btnEdit = 2131230838;
    public static int btnExit = 2131230839;
    public static int btnFontDown = 2131230840;
    public static int btnFontUp = 2131230841;
    public static int btnMenu = 2131230842;
    public static int btnMenuFile = 2131230843;
    public static int btnMenuOpen = 2131230844;
    public static int btnNoteAdd = 2131230845;
    public static int btnTextExit = 2131230846;
    public static int btn_exit = 2131230847;
    public static int btn_menu = 2131230848;
    public static int button = 2131230849;
    public static int button2 = 2131230850;
    public static int button3 = 2131230851;
    public static int category_group = 2131230857;
    public static int category_new = 2131230858;
    public static int chordImageSize = 2131230869;
    public static int chordList = 2131230870;
    public static int chordName = 2131230871;
    public static int chordNamePattern = 2131230872;
    public static int chords = 2131230873;
    public static int chordsTable = 2131230874;
    public static int chordsTable1 = 2131230875;
    public static int chordsTable2 = 2131230876;
    public static int chordsTableScroll2 = 2131230877;
    public static int customKeyboard = 2131230902;
    public static int editLayout = 2131230940;
    public static int editMenuLayout = 2131230941;
    public static int editMenuLayout2 = 2131230942;
    public static int header_image = 2131230982;
    public static int header_subtitle = 2131230983;
    public static int header_title = 2131230984;
    public static int icoCategoryName = 2131230995;
    public static int icon = 2131230996;
    public static int imagePinLetters = 2131231002;
    public static int imagePopup = 2131231003;
    public static int imageViewPopup = 2131231004;
    public static int keyboardContainer = 2131231018;
    public static int layoutGuitar = 2131231021;
    public static int lettersLayout = 2131231025;
    public static int lettersView = 2131231026;
    public static int lineText = 2131231029;
    public static int listLayout = 2131231031;
    public static int listToolbarLayout = 2131231033;
    public static int mainLayout = 2131231038;
    public static int mainListView = 2131231039;
    public static int mainListViewTitleClose = 2131231040;
    public static int mainListViewTitleDelete = 2131231041;
    public static int mainListViewTitleLayout = 2131231042;
    public static int mainListViewTitleText = 2131231043;
    public static int mainNavigationRight = 2131231044;
    public static int mainNote = 2131231045;
    public static int menuButtons = 2131231072;
    public static int menuUpdateText = 2131231073;
    public static int menu_draft = 2131231074;
    public static int menu_favorites = 2131231075;
    public static int menu_mynotes = 2131231076;
    public static int menu_personal = 2131231077;
    public static int menu_search = 2131231078;
    public static int menu_todo = 2131231079;
    public static int nav_Chords = 2131231117;
    public static int nav_check_chords = 2131231118;
    public static int nav_download = 2131231119;
    public static int nav_help = 2131231120;
    public static int nav_history = 2131231121;
    public static int nav_import = 2131231122;
    public static int nav_options = 2131231123;
    public static int nav_saveBase = 2131231124;
    public static int nav_site = 2131231125;
    public static int nav_update = 2131231126;
    public static int navigationLayout = 2131231127;
    public static int noteLayout = 2131231146;
    public static int noteListView = 2131231147;
    public static int noteNavigationMenu = 2131231148;
    public static int noteText = 2131231149;
    public static int note_OK = 2131231150;
    public static int note_Undo = 2131231151;
    public static int note_export = 2131231152;
    public static int note_name = 2131231153;
    public static int note_remote_update = 2131231154;
    public static int options = 2131231179;
    public static int popupLinearLayout = 2131231197;
    public static int radioButton1 = 2131231205;
    public static int radioButton2 = 2131231206;
    public static int radioButton3 = 2131231207;
    public static int radioButton4 = 2131231208;
    public static int radioButtonDay = 2131231209;
    public static int radioButtonNight = 2131231210;
    public static int rotateGroup = 2131231220;
    public static int scrollView = 2131231232;
    public static int searchLayout = 2131231234;
    public static int searchText = 2131231235;
    public static int startSearch = 2131231278;
    public static int subText = 2131231286;
    public static int tableChordExample = 2131231291;
    public static int tableChords = 2131231292;
    public static int tableGuitar = 2131231293;
    public static int tableGuitarHeader = 2131231294;
    public static int textPopup = 2131231313;
    public static int textView = 2131231318;
    public static int textView2 = 2131231319;
    public static int themeGroup = 2131231329;
    public static int toolbar = 2131231335;
    public static int toolbarChordAdd = 2131231336;
    public static int toolbarChordDel = 2131231337;
    public static int toolbarChordMoveLeft = 2131231338;
    public static int toolbarChordMoveRight = 2131231339;
    public static int toolbarChordRef = 2131231340;
    public static int toolbarChordText = 2131231341;
  }

  public static final class layout {
    private layout() {}

    public static int activity_chord = 2131427356;
    public static int activity_main = 2131427357;
    public static int activity_main_menu = 2131427358;
    public static int activity_note = 2131427359;
    public static int activity_note_menu = 2131427360;
    public static int activity_options = 2131427361;
    public static int custom_keyboard = 2131427363;
    public static int item_letter = 2131427381;
    public static int item_main_list = 2131427382;
    public static int item_note = 2131427383;
    public static int popup_chord_list = 2131427447;
    public static int popup_image_view = 2131427448;
    public static int popup_text_view = 2131427449;
  }

  public static final class menu {
    private menu() {}

    public static int main_popup_menu = 2131558400;
    public static int popup_menu_app = 2131558401;
    public static int popup_menu_file = 2131558402;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int isrgrootx1 = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;
    public static int blank = 2131820575;
    public static int cat0 = 2131820594;
    public static int cat1 = 2131820595;
    public static int cat2 = 2131820596;
    public static int cat3 = 2131820597;
    public static int cat4 = 2131820598;
    public static int cat5 = 2131820599;
    public static int cat6 = 2131820600;
    public static int help = 2131820615;
    public static int hepContent = 2131820616;
    public static int last_update = 2131820622;
    public static int nope = 2131820810;
    public static int open_favorites_menu = 2131820812;
    public static int open_right_menu = 2131820813;
    public static int open_search_menu = 2131820814;
    public static int remote_load = 2131820822;
    public static int search = 2131820823;
    public static int song = 2131820832;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_AmNote = 2131886154;
    public static int Theme_AmNote = 2131886742;
    public static int Widget_AmNote_Button_PlainText = 2131887095;
    public static int Widget_AmNote_NavigationView = 2131887096;
  }

  public static final class styleable {
    private styleable() {}

    /** Attributes that can be used with a CustomKeyboard. */
    public static int[] CustomKeyboard = { 0x7f0302c3, 0x7f0302c5, 0x7f0302c6 };
    /**
      <p>This symbol is the offset where the {@link com.galvedex.amnote.R.attr#keyBackgroundColor}
      attribute's value can be found in the {@link #CustomKeyboard} array.


      <p>Must be a color value, in form of "<code>#<i>rgb</i></code>",
      "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
      "<code>#<i>aarrggbb</i></code>".
      @attr name com.galvedex.amnote:keyBackgroundColor
    */
    public static int CustomKeyboard_keyBackgroundColor = 0;
    /**
      <p>This symbol is the offset where the {@link com.galvedex.amnote.R.attr#keyTextColor}
      attribute's value can be found in the {@link #CustomKeyboard} array.


      <p>Must be a color value, in form of "<code>#<i>rgb</i></code>",
      "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
      "<code>#<i>aarrggbb</i></code>".
      @attr name com.galvedex.amnote:keyTextColor
    */
    public static int CustomKeyboard_keyTextColor = 1;
    /**
      <p>This symbol is the offset where the {@link com.galvedex.amnote.R.attr#keyboardBackgroundColor}
      attribute's value can be found in the {@link #CustomKeyboard} array.


      <p>Must be a color value, in form of "<code>#<i>rgb</i></code>",
      "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
      "<code>#<i>aarrggbb</i></code>".
      @attr name com.galvedex.amnote:keyboardBackgroundColor
    */
    public static int CustomKeyboard_keyboardBackgroundColor = 2;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
    public static int file_paths = 2132017154;
    public static int network_security_config = 2132017160;
  }
}
