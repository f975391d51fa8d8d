/*
 * Charges and refunds players in an external currency by running console commands from config and
 * checking the result through a PlaceholderAPI balance placeholder. A withdrawal checks funds,
 * reads the balance as a baseline, and dispatches the take command with %player% and %amount%
 * filled in. It then checks that the balance fell by the amount within a tolerance; a deposit does
 * the same with the give command but without the funds check. The callback variants can delay that
 * check by a configured number of ticks and hold it in a shared pending list.
 * flushPendingVerifications drains that list by cancelling the tasks and running the checks at
 * once.
 */
package hu.evviro.vGraves.currency;

import hu.evviro.vGraves.VGraves;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class CurrencyHandler {

    private final VGraves plugin;
    /**
     * Holds checks that are scheduled but not yet run. It is guarded by synchronizing on the list
     * itself, because both the scheduled task and a flush remove entries.
     */
    private final List<PendingVerification> pendingVerifications = new ArrayList<>();

    public CurrencyHandler(VGraves plugin) {
        this.plugin = plugin;
    }

    public String getCurrencyName() {
        return plugin.getConfig().getString("pricing.currency.name", "Currency");
    }

    public String getCurrencyPlaceholder() {
        return plugin.getConfig().getString("pricing.currency.placeholder", "");
    }

    /**
     * When this is false, hasEnough refuses every charge and both verify methods accept without
     * checking.
     */
    public boolean canResolveBalance() {
        String placeholder = getCurrencyPlaceholder();
        return placeholder != null && !placeholder.isBlank() && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    private boolean shouldVerifyBalanceChange() {
        return plugin.getConfig().getBoolean("pricing.currency.verify_balance_change", true);
    }

    private double getVerificationTolerance() {
        // A negative tolerance is clamped to 0.
        return Math.max(0.0, plugin.getConfig().getDouble("pricing.currency.balance_check_tolerance", 0.01));
    }

    public long getVerificationDelayTicks() {
        return Math.max(0L, plugin.getConfig().getLong("pricing.currency.verification_delay_ticks", 0L));
    }

    /**
     * NaN means "balance unknown" throughout this class. The placeholder is expanded for the
     * player and parsed with commas turned into dots, so "12,5" reads as 12.5; any parse failure
     * also gives NaN.
     */
    public double getBalance(Player player) {
        String placeholder = getCurrencyPlaceholder();
        if (placeholder == null || placeholder.isEmpty()) return Double.NaN;

        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            plugin.getLogger().warning("[VGraves] PlaceholderAPI is required to resolve currency balances.");
            return Double.NaN;
        }

        try {
            String parsed = PlaceholderAPI.setPlaceholders(player, placeholder);
            return Double.parseDouble(parsed.replace(",", "."));
        } catch (Exception e) {
            plugin.getLogger().warning("[VGraves] Failed to process currency placeholder: " + placeholder);
            return Double.NaN;
        }
    }

    public boolean hasEnough(Player player, double amount) {
        if (!canResolveBalance()) {
            return false;
        }

        boolean requireExact = plugin.getConfig().getBoolean("pricing.currency.require_exact", false);
        double balance = getBalance(player);
        if (Double.isNaN(balance)) return false;

        // With require_exact set, only an equal balance passes: a balance of 10 fails an amount of
        // 9.99.
        return requireExact ? balance == amount : balance >= amount;
    }

    public String getTakeCommand(Player player, double amount) {
        String cmd = plugin.getConfig().getString("pricing.currency.take-command", "");
        return applyCommandPlaceholders(cmd, player, amount);
    }

    public String getGiveCommand(Player player, double amount) {
        String cmd = plugin.getConfig().getString("pricing.currency.give-command", "");
        return applyCommandPlaceholders(cmd, player, amount);
    }

    private String applyCommandPlaceholders(String command, Player player, double amount) {
        if (command == null) return "";
        // The amount is sent in full, with no trailing zeros: 9.99 as "9.99", 10 as "10".
        return command.replace("%player%", player.getName())
                .replace("%amount%", BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString());
    }

    /**
     * Nothing is dispatched when funds are short or unknown. The baseline is read just before the
     * take command so that verifyWithdraw measures only this change. A false dispatch result fails
     * the charge without any balance check.
     */
    public boolean withdraw(Player player, double amount) {
        if (!hasEnough(player, amount)) {
            return false;
        }

        double beforeBalance = getBalance(player);
        String cmd = getTakeCommand(player, amount);
        if (cmd != null && !cmd.isEmpty()) {
            boolean dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            if (!dispatched) {
                return false;
            }
            return verifyWithdraw(player, beforeBalance, amount);
        } else {
            plugin.getLogger().warning("[VGraves] No currency take-command set!");
            return false;
        }
    }

    /**
     * Follows the same steps as the boolean form but reports through the callback. That call can
     * come before this method returns, when there is no delay or an early check fails, or later
     * from a scheduled task.
     */
    public void withdraw(Player player, double amount, Consumer<Boolean> callback) {
        if (!hasEnough(player, amount)) {
            callback.accept(false);
            return;
        }

        double beforeBalance = getBalance(player);
        String cmd = getTakeCommand(player, amount);
        if (cmd != null && !cmd.isEmpty()) {
            boolean dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            if (!dispatched) {
                callback.accept(false);
                return;
            }
            verifyLater(player, beforeBalance, amount, true, callback);
        } else {
            plugin.getLogger().warning("[VGraves] No currency take-command set!");
            callback.accept(false);
        }
    }

    public boolean deposit(Player player, double amount) {
        // There is no funds check. If the balance cannot be read, the baseline is NaN, and
        // verifyDeposit then treats a dispatched command as success.
        double beforeBalance = getBalance(player);
        String cmd = getGiveCommand(player, amount);
        // getGiveCommand never returns null, because applyCommandPlaceholders maps a null command
        // to "".
        if (cmd.isEmpty()) {
            plugin.getLogger().warning("[VGraves] No currency give-command set for refund handling!");
            return false;
        }

        boolean dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        if (!dispatched) {
            return false;
        }
        return verifyDeposit(player, beforeBalance, amount);
    }

    public void deposit(Player player, double amount, Consumer<Boolean> callback) {
        double beforeBalance = getBalance(player);
        String cmd = getGiveCommand(player, amount);
        if (cmd.isEmpty()) {
            plugin.getLogger().warning("[VGraves] No currency give-command set for refund handling!");
            callback.accept(false);
            return;
        }

        boolean dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        if (!dispatched) {
            callback.accept(false);
            return;
        }
        verifyLater(player, beforeBalance, amount, false, callback);
    }

    /**
     * With a delay of 0 the check runs, and the callback fires, before this method returns.
     * Otherwise a task runs after that many ticks, removes its entry from the list, and runs the
     * check. The completed flag in PendingVerification means the callback fires at most once even
     * if the task and a flush both reach it.
     */
    private void verifyLater(Player player, double beforeBalance, double amount, boolean withdraw, Consumer<Boolean> callback) {
        long delay = getVerificationDelayTicks();
        Runnable verifier = () -> callback.accept(withdraw
                ? verifyWithdraw(player, beforeBalance, amount)
                : verifyDeposit(player, beforeBalance, amount));

        if (delay <= 0L) {
            verifier.run();
            return;
        }

        PendingVerification pending = new PendingVerification(verifier);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            synchronized (pendingVerifications) {
                pendingVerifications.remove(pending);
            }
            pending.runNow();
        }, delay);
        pending.setTask(task);

        synchronized (pendingVerifications) {
            pendingVerifications.add(pending);
        }
    }

    /**
     * Copies and clears the list under the lock, then cancels and runs each check outside it, so
     * callbacks never run while the lock is held. Each check uses the balance as it is now rather
     * than after the full delay.
     */
    public void flushPendingVerifications() {
        List<PendingVerification> snapshot;
        synchronized (pendingVerifications) {
            snapshot = new ArrayList<>(pendingVerifications);
            pendingVerifications.clear();
        }

        for (PendingVerification pending : snapshot) {
            pending.cancelTask();
            pending.runNow();
        }
    }

    /**
     * Passes without checking when verification is off, the baseline was unknown, or the balance
     * cannot be resolved, and fails when the later balance is unreadable. For example, a baseline
     * of 100, an amount of 25 and a tolerance of 0.01 pass if the balance is now at most 75.01.
     */
    private boolean verifyWithdraw(Player player, double beforeBalance, double amount) {
        if (!shouldVerifyBalanceChange() || Double.isNaN(beforeBalance) || !canResolveBalance()) {
            return true;
        }

        double afterBalance = getBalance(player);
        if (Double.isNaN(afterBalance)) {
            return false;
        }

        double tolerance = getVerificationTolerance();
        return afterBalance <= beforeBalance - amount + tolerance;
    }

    /**
     * Mirrors verifyWithdraw with the bound reversed: a baseline of 100 and an amount of 25 pass
     * if the balance is now at least 24.99 above it, that is at least 124.99.
     */
    private boolean verifyDeposit(Player player, double beforeBalance, double amount) {
        if (!shouldVerifyBalanceChange() || Double.isNaN(beforeBalance) || !canResolveBalance()) {
            return true;
        }

        double afterBalance = getBalance(player);
        if (Double.isNaN(afterBalance)) {
            return false;
        }

        double tolerance = getVerificationTolerance();
        return afterBalance >= beforeBalance + amount - tolerance;
    }

    /**
     * Wraps one deferred check. Its methods synchronize on the instance so that completed is
     * tested and set atomically.
     */
    private static final class PendingVerification {
        private final Runnable verifier;
        private BukkitTask task;
        private boolean completed;

        private PendingVerification(Runnable verifier) {
            this.verifier = verifier;
        }

        private synchronized void setTask(BukkitTask task) {
            this.task = task;
        }

        private synchronized void cancelTask() {
            if (task != null) {
                task.cancel();
            }
        }

        private synchronized void runNow() {
            if (completed) {
                return;
            }
            // The flag is set before the verifier runs, so a second call, whether concurrent or
            // made from inside the callback, returns without running it again.
            completed = true;
            verifier.run();
        }
    }
}
