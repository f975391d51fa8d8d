package hu.evviro.vGraves.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything stored per player: ticket balance, how often they claimed by ticket or by paying,
 * and their graves.
 */
public class PlayerData {

    /**
     * Kept as text. It is not checked here to be a valid UUID.
     */
    private String uuid;
    private int tickets;
    private int buyUsage;
    private int ticketUsage;
    /**
     * A stored "graves": null replaces this default, so use getGraves.
     */
    private List<Grave> graves = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getTickets() {
        return tickets;
    }

    public void setTickets(int tickets) {
        this.tickets = tickets;
    }

    public int getBuyUsage() {
        return buyUsage;
    }

    public void setBuyUsage(int buyUsage) {
        this.buyUsage = buyUsage;
    }

    /**
     * Adds one per call, with no upper bound.
     */
    public void addBuyUsage() {
        buyUsage++;
    }

    public int getTicketUsage() {
        return ticketUsage;
    }

    public void setTicketUsage(int ticketUsage) {
        this.ticketUsage = ticketUsage;
    }

    public void addTicketUsage() {
        ticketUsage++;
    }

    /**
     * Never null, also for a file without graves or with "graves": null; callers add and remove
     * on the returned list.
     */
    public List<Grave> getGraves() {
        if (graves == null) graves = new ArrayList<>();
        return graves;
    }

    public void setGraves(List<Grave> graves) {
        // Null is accepted; the next getGraves call swaps in an empty list.
        this.graves = graves;
    }
}
