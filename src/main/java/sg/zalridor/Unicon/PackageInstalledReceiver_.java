/*
 * Final subclass of PackageInstalledReceiver that adds no members of its own.
 */
package sg.zalridor.Unicon;

public final class PackageInstalledReceiver_ extends PackageInstalledReceiver {
}
