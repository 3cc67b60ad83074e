/*
 * Turns a deep-link URL query or a push notification's event data into a navigation target: a tab,
 * an optional detail view, and the ids, token or fan details that view needs. Instances come only
 * from the two static factories, which set the private fields directly, and callers then read them
 * through getters. Any field the input does not supply stays null, so a target may name a tab with
 * no view, or nothing at all.
 */
package app.link;

import com.mivevex.artistapp.data.ActivityFeed;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.StringUtils;

import java.util.Map;

/**
 * Tracks and stores the exact page that a user should be transitioned to based upon a deep link
 * (push notification)
 */
public class LinkNavigator {

    private static final BCLog LOG = BCLog.DATA;

    /**
     * Top-level screen the link opens; neither fromUrl nor fromPush ever chooses Activity.
     */
    public enum LinkTab {
        Activity, Messages, Fans, Orders, Merch
    }

    /**
     * Detail screen inside the tab: DM and Message both sit under Messages, while Fan and Merch
     * sit under their own tabs.
     */
    public enum LinkView {
        Fan, Message, DM, Merch
    }

    //=========================================================================================
    // Members
    //=========================================================================================
    private LinkTab tab;
    private LinkView view;
    private String fanName;
    private ImageId fanImageId;
    private Long bandId;

    /**
     * itemId can refer to a fan ID or package ID.
     */
    private Long itemId;
    /**
     * Holds a message token, or in fromPush the buyer's email when a sale event has no fan id.
     */
    private String token;

    //=========================================================================================
    // Accessors
    //=========================================================================================
    public LinkTab getTab() {
        return tab;
    }

    public LinkView getView() {
        return this.view;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getToken() {
        return token;
    }

    public String getFanName() {
        return fanName;
    }

    public ImageId getFanImageId() {
        return fanImageId;
    }

    public Long getBandId() {
        return bandId;
    }

    //=========================================================================================
    // Methods
    //=========================================================================================
    private LinkNavigator() {
    }

    @Override
    public String toString() {
        return "<LinkNavigator tab:" + tab + " view:" + view + ">";
    }

    /**
     * Reads band_id and view from the query string. If a number fails to parse, the exception is
     * caught and whatever was set before it stays. For example, band_id=5&view=fan&fan_id=x gives
     * bandId 5 and tab Fans, but view stays null.
     */
    public static LinkNavigator fromUrl(String url) {
        LinkNavigator linkNavigator = new LinkNavigator();

        // Filled in when available
        String bandIdStr;
        String packageIdStr;
        String fanIdStr;

        Map<String, String> params = StringUtils.parseQueryString(url);
        try {
            bandIdStr = params.get("band_id");
            if (null != bandIdStr) {
                linkNavigator.bandId = Long.parseLong(bandIdStr);
            }

            // With no view the link is returned at once, keeping any bandId and skipping the info
            // log.
            String view = params.get("view");
            if (null == view) {
                return linkNavigator;
            }

            // View values other than the four cases fall through, leaving tab and view both null.
            switch (view) {
                case "message":
                    // The tab is set before any id is parsed, so a bad or missing id still opens
                    // the tab.
                    linkNavigator.tab = LinkTab.Messages;
                    String token = params.get("token");
                    // A token takes priority here, and the direct-message view is chosen only when
                    // there is no token and fan_id is given.
                    if (null != token) {
                        linkNavigator.view = LinkView.Message;
                        linkNavigator.token = token;
                    } else {
                        fanIdStr = params.get("fan_id");
                        if (null != fanIdStr) {
                            linkNavigator.itemId = Long.parseLong(fanIdStr);
                            linkNavigator.fanName = params.get("fan_name");
                            linkNavigator.fanImageId = ImageId.parse(params.get("fan_image_id"));
                            linkNavigator.view = LinkView.DM;
                        }
                    }
                    break;
                case "fan":
                    linkNavigator.tab = LinkTab.Fans;
                    fanIdStr = params.get("fan_id");
                    if (null != fanIdStr) {
                        linkNavigator.itemId = Long.parseLong(fanIdStr);
                        linkNavigator.view = LinkView.Fan;
                    }
                    break;
                case "merch":
                    linkNavigator.tab = LinkTab.Merch;
                    packageIdStr = params.get("package_id");
                    if (null != packageIdStr) {
                        linkNavigator.itemId = Long.parseLong(packageIdStr);
                        linkNavigator.view = LinkView.Merch;
                    }
                    break;
                case "orders":
                    linkNavigator.tab = LinkTab.Orders;
                    break;
            }
        } catch (NumberFormatException e) {
            // The failure is logged with the full parameter map, and the partly filled navigator
            // is still returned.
            LOG.warnThrowable(e, "failed to parse deep link params", params);
        }

        LOG.info("Parsed", linkNavigator, "from URL query", url);
        return linkNavigator;
    }

    /**
     * Maps each push type to a tab and, when the event data carries the needed id, to a view. A
     * null type or null event data gives an empty navigator.
     */
    public static LinkNavigator fromPush(PushNotifications.PushType type, ActivityFeed.EventData eventData) {
        LinkNavigator link = new LinkNavigator();
        if (type == null || eventData == null) {
            return link;
        }

        if (eventData.getBandId() != null) {
            link.bandId = eventData.getBandId();
        }

        switch (type) {
            case NewComment:
                link.tab = LinkTab.Messages;

                // The order is reversed from fromUrl: a DM with a fan id wins over a message
                // token.
                if (eventData.isDm() && eventData.getFanId() != null) {
                    link.view = LinkView.DM;
                    link.itemId = eventData.getFanId();
                    link.fanName = eventData.getFanName();
                    link.fanImageId = eventData.getFanImageId();
                } else if (eventData.getToken() != null) {
                    link.view = LinkView.Message;
                    link.token = eventData.getToken();
                }
                break;

            case MerchSale:
            case DigitalSale:
                link.tab = LinkTab.Fans;
                // A fan id is preferred. With only an email, the view is still Fan, the email goes
                // into token and itemId stays null.
                if (eventData.getEmail() != null || eventData.getFanId() != null) {
                    link.view = LinkView.Fan;
                    if (eventData.getFanId() != null) {
                        link.itemId = eventData.getFanId();
                        link.fanName = eventData.getFanName();
                        link.fanImageId = eventData.getFanImageId();
                    } else {
                        link.token = eventData.getEmail();
                    }
                }
                break;

            case LowInventory:
                link.tab = LinkTab.Merch;
                if (eventData.getPackageId() != null) {
                    link.view = LinkView.Merch;
                    link.itemId = eventData.getPackageId();
                }
                break;
            case NewFollower:
            case NewSubscriber:
                link.tab = LinkTab.Fans;
                if (eventData.getFanId() != null) {
                    link.view = LinkView.Fan;
                    link.itemId = eventData.getFanId();
                    link.fanName = eventData.getFanName();
                    link.fanImageId = eventData.getFanImageId();
                }
                break;

            // Other push types get no tab or view, only a possible bandId, but the navigator is
            // still logged and returned.
            default:
                LOG.error("Unexpected PushType in LinkNavigator:", type);
                break;
        }

        LOG.info("Parsed", link, "from notification", type, eventData);
        return link;
    }

}
