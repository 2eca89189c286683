/*
 * Builds home-screen cards, either from a YAML feed fetched by a CardsRequest or as fixed built-in
 * cards. get sends the request, and its listener reads one YAML document at a time. Each document
 * is turned into a card by fromYaml, and the card is kept only when isValid passes, before the
 * list goes to the callback. isValid checks the dismissed flag in Prefs, the optional start and
 * expiration dates, and a minimum version. Built-in cards use the fixed ids -1, -2 and -3. Cards
 * are equal when their ids match.
 */
package ws.dordalix.adrian.portlandbus.models;

import com.esotericsoftware.yamlbeans.YamlConfig;
import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ws.dordalix.adrian.portlandbus.requests.BaseRequest;
import ws.dordalix.adrian.portlandbus.requests.CardsRequest;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.ImagesUtils;
import ws.dordalix.adrian.portlandbus.utils.Prefs;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class FavoriteCard {
    public final static int NEARBY_STOPS_HOME_CARD_ID = -2;
    public final static int TRIMET_TWITTER_HOME_CARD_ID = -3;

    private static final Logger LOG = Logger.forTag("FavoriteCard");
    /**
     * Parses dates given to the minute, using the default time zone and locale.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private int id;
    private int minVersion;
    private String image;
    private int imageDrawable;
    private String title;
    private String text;
    private boolean dismissable;
    private Date startDate;
    private Date expirationDate;

    public static CardsRequest get(final Callback<List<FavoriteCard>> callback) {
        CardsRequest request = new CardsRequest.Builder()
                .setListener(new BaseRequest.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // We'll have to parse this one by one because one of the cards might be in the wrong format
                        List<FavoriteCard> cards = new ArrayList<>();
                        YamlConfig config = new YamlConfig();
                        // With class tags turned off, read() is used here to return plain maps
                        // rather than objects of tagged classes.
                        config.readConfig.setClassTags(false);
                        YamlReader reader = new YamlReader(result, config);
                        // Reads one YAML document per card until read() returns null. A
                        // YamlException, or a missing, non-numeric or wrongly typed field, drops
                        // only that card. The same YamlException twice means the reader can't get
                        // past it, so the cards after it are lost.
                        String lastError = null;
                        while (true) {
                            try {
                                // A document that is not a map throws ClassCastException. It is
                                // caught as a RuntimeException, and only that document is skipped.
                                Map message = (Map) reader.read();
                                if (message == null) {
                                    break;
                                }
                                // fromYaml needs integer strings for id and minVersion. A missing
                                // or non-numeric value throws NumberFormatException.
                                FavoriteCard card = FavoriteCard.fromYaml(message);
                                if (card.isValid()) {
                                    cards.add(card);
                                }
                            } catch (YamlException e) {
                                LOG.e("Error parsing this card in Yaml format", e);
                                String error = e.getMessage() + e.getCause();
                                // lastError is compared only with the previous YamlException and
                                // is not reset by a good card or a RuntimeException. Error A, then
                                // a good card, then the same error A still ends the loop.
                                if (error.equals(lastError)) {
                                    break;
                                }
                                lastError = error;
                            } catch (RuntimeException e) {
                                LOG.e("Error parsing this card in Yaml format", e);
                            }
                        }
                        // The callback always receives a list here, possibly empty. Parse problems
                        // never reach onFailure.
                        callback.onResponse(cards);
                    }

                    @Override
                    public void onError(Throwable error) {
                        callback.onFailure(new Exception(error));
                    }
                })
                .build();
        request.send();
        return request;
    }

    /**
     * Values are read as strings. A missing "dismissable" or any value other than a
     * case-insensitive "true" gives false.
     */
    private static FavoriteCard fromYaml(Map message) {
        FavoriteCard card = new FavoriteCard();
        card.setId(Integer.valueOf((String) message.get("id")));
        card.setMinVersion(Integer.valueOf((String) message.get("minVersion")));
        card.setDismissable(Boolean.valueOf((String) message.get("dismissable")));
        card.setTitle((String) message.get("title"));
        card.setText((String) message.get("message"));
        // Both dates share one try, so a bad startDate also skips parsing expirationDate. A date
        // left null counts as no limit in isValid.
        try {
            if (message.get("startDate") != null) {
                card.setStartDate(SDF.parse((String) message.get("startDate")));
            }
            if (message.get("expirationDate") != null) {
                card.setExpirationDate(SDF.parse((String) message.get("expirationDate")));
            }
        } catch (ParseException e) {
            LOG.e("Error parsing message date", e);
        }
        String imageStr = ((String) message.get("image"));
        // Only the exact string "portlandbus" selects the built-in drawable. Any other value,
        // including null, is stored as image, and imageDrawable stays 0.
        if ("portlandbus".equals(imageStr)) {
            card.setImageDrawable(ImagesUtils.getPortlandDrawableId());
        } else {
            card.setImage(imageStr);
        }

        return card;
    }

    /**
     * All four conditions must hold, and the date and version comparisons are strict. With no
     * dates and no dismissal, minVersion 2947 passes, but minVersion 2948 fails because 2948 >
     * 2948 is false.
     */
    private boolean isValid() {
        boolean dismissed = Prefs.isCardRead(getId());
        boolean startPass = getStartDate() == null || getStartDate().getTime() < System.currentTimeMillis();
        boolean endPass = getExpirationDate() == null || getExpirationDate().getTime() > System.currentTimeMillis();
        boolean rightVersion = 2948 > getMinVersion();

        return !dismissed && startPass && endPass && rightVersion;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    @Override
    public String toString() {
        return "FavoriteCard{" +
                "id=" + id +
                ", minVersion=" + minVersion +
                ", image='" + image + '\'' +
                ", imageDrawable=" + imageDrawable +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", dismissable=" + dismissable +
                ", startDate=" + startDate +
                ", expirationDate=" + expirationDate +
                '}';
    }

    @Override
    public boolean equals(Object card) {
        // Equality uses only the id, and hashCode returns that same id, so the two stay
        // consistent.
        return card instanceof FavoriteCard && this.getId() == ((FavoriteCard) card).getId();
    }

    @Override
    public int hashCode() {
        return this.getId();
    }

    /**
     * The given location string becomes the card text. The card cannot be dismissed.
     */
    public static FavoriteCard nearbyStopsCard(String location) {
        FavoriteCard card = new FavoriteCard();
        card.setId(NEARBY_STOPS_HOME_CARD_ID);
        card.setTitle("Nearby Stops");
        card.setText(location);
        card.setDismissable(false);
        return card;
    }

    public static FavoriteCard trimetTwitter() {
        FavoriteCard card = new FavoriteCard();
        card.setId(TRIMET_TWITTER_HOME_CARD_ID);
        card.setTitle("Twitter");
        card.setText("Loading tweets...");
        card.setDismissable(false);
        return card;
    }

    public static FavoriteCard noFavoritesCard() {
        FavoriteCard card = new FavoriteCard();
        // Uses the literal id -1, unlike the other two built-in cards, which use named constants.
        card.setId(-1);
        card.setTitle("You have no favorites yet");
        // The text contains <b> and <br> markup.
        card.setText("Use the magnifying glass on the top right to look for a stop, or find it using <b>lines</b> or <b>nearby</b>. Once you are there, you can add it to your favorites and select the lines you are interested in.<br><br>In the meanwhile, I'll show you the nearby stops just below this card.");
        card.setImageDrawable(ImagesUtils.getPortlandDrawableId());
        card.setDismissable(false);
        return card;
    }
}
