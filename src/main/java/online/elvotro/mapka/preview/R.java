package online.elvotro.mapka.preview;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f050034;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_mapk_monochrome = 0x7f070064;
    public static int ic_mapka = 0x7f070065;
    public static int mapk_compass = 0x7f070066;
    public static int mapk_logo = 0x7f070067;
    public static int mapk_symbol = 0x7f070068;
  }

  public static final class font {
    private font() {}

    public static int mapk_ui_400 = 0x7f080000;
    public static int mapk_ui_500 = 0x7f080001;
    public static int mapk_ui_600 = 0x7f080002;
    public static int mapk_ui_700 = 0x7f080003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Mapka = 0x7f0f010d;
    public static int Theme_Mapka_Base = 0x7f0f010e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
    public static int network_security_config = 0x7f110002;
  }
}
