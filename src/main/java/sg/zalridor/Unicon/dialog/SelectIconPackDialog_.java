package sg.zalridor.Unicon.dialog;

public final class SelectIconPackDialog_ extends SelectIconPackDialog {
}
