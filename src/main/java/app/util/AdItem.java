/*
 * One ad card as BoxitApi.parseAds and InputRules.addCharityBanner build it; every string is
 * non-null ("" when absent), and imageOnly is set after construction.
 */
package app.util;

public final class AdItem {
  public final long id;
  public final String type, title, subtitle, colorName, restaurantName, address;
  public final String badge, location, bgColor, logoColor, logoText, imageName;
  public boolean imageOnly;

  public AdItem(long id, String type, String title, String subtitle, String colorName, String restaurantName,
      String address, String badge, String location, String bgColor, String logoColor, String logoText,
      String imageName) {
    this.id = id;
    this.type = type;
    this.title = title;
    this.subtitle = subtitle;
    this.colorName = colorName;
    this.restaurantName = restaurantName;
    this.address = address;
    this.badge = badge;
    this.location = location;
    this.bgColor = bgColor;
    this.logoColor = logoColor;
    this.logoText = logoText;
    this.imageName = imageName;
  }
}
