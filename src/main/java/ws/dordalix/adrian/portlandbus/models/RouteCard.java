/*
 * Builds the cards a route screen shows, each holding a title, an HTML-tagged message, an icon
 * drawable and a color resource. The constructor picks the title, icon and color from the Type.
 * The static factories then fill in the message: fromAlerts from a list of Alert objects, and
 * fromStat from a Stat's vehicle count and delay.
 */
package ws.dordalix.adrian.portlandbus.models;

import android.support.annotation.ColorRes;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ws.dordalix.adrian.portlandbus.R;

public class RouteCard {
	public enum Type {
		ALERTS, INFO
	}

	private String title;
	private String message;
	/**
	 * No constructor or factory here sets the date, so it stays null until setDate is called.
	 */
	private Date date;

	private int icon;
	/**
	 * Holds a color resource id, not a resolved color value.
	 */
	@ColorRes
	private int color;


	public RouteCard(Type type) {
		this(type, "", "");
	}

	public RouteCard(Type type, String message) {
		this(type, "", message);
	}

	/**
	 * Both Type values have their own case, so the title argument is only used in the default
	 * branch.
	 */
	public RouteCard(Type type, String title, String message) {
		this.message = message;

		switch (type) {
			case ALERTS:
				this.title = "Alerts";
				this.icon = R.drawable.ic_alerts;
				this.color = R.color.md_amber_900;
				break;
			case INFO:
				this.title = "Info";
				this.icon = R.drawable.ic_info;
				this.color = R.color.md_blue_800;
				break;
			default:
				this.title = title;
				break;
		}
	}

	/**
	 * Null and empty lists both get the fixed no-alerts text.
	 */
	public static RouteCard fromAlerts(List<Alert> alerts) {
		RouteCard card = new RouteCard(Type.ALERTS);
		StringBuilder sb = new StringBuilder();

		if (alerts == null || alerts.isEmpty()) {
			card.setMessage("No alerts for this route right now");
		} else {
			for (Alert alert : alerts) {
				sb.append(alert.getAlert()).append("<br><br>");
			}
			// Each alert adds an 8-character "<br><br>" separator, and this substring drops the
			// last one: for "A" and "B" the builder holds 18 characters and substring(0, 10) gives
			// "A<br><br>B".
			card.setMessage(sb.toString().substring(0, sb.length() - 8));
		}

		return card;
	}

	public static RouteCard fromStat(Stat stat) {
		// -1 is Stat's default for buses, so it marks a Stat with no data; 0 means no vehicle is
		// running, so there is no average delay. Callers must handle the null card.
		if (stat == null || stat.getBuses() <= 0) {
			return null;
		}

		RouteCard card = new RouteCard(Type.INFO);
		// buses > 0 here. Integer division truncates the average.
		long avgDelay = stat.getDelay() / stat.getBuses();
		// The sign is dropped, so early and late show the same. With a delay of 300 and 4 buses,
		// the average is 75 s, giving 1 minute and 15 seconds, shown as "01:15".
		long minutes = TimeUnit.SECONDS.toMinutes(Math.abs(avgDelay));
		long seconds = Math.abs(avgDelay) - TimeUnit.MINUTES.toSeconds(minutes);
		String delay = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

		StringBuilder sb = new StringBuilder();
		// The count and the delay are wrapped in <b> tags, so the message is HTML like the alerts
		// text.
		sb.append("<b>").append(stat.getBuses()).append("</b>")
				.append(" vehicles running right now with an average delay of <b>")
				.append(delay).append("</b>");
		card.setMessage(sb.toString());

		return card;
	}

	@Override
	public String toString() {
		return "RouteCard{" +
				"title='" + title + '\'' +
				", message='" + message + '\'' +
				", date=" + date +
				'}';
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}


	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

}
