/**
 * Status effect kinds 0..7, indexed like Item.effects. Effects an actor gets from its own
 * equipment last while worn; effects received from a hit (bleed 2, slow 3, stun 4) wear off
 * after DURATION ticks.
 */
public final class StatusEffect {
    public static final int DURATION = 60;
    public int kind;
    public boolean active;
    private Actor owner;
    private int timer;

    public StatusEffect(int kind) {
        this.kind = kind;
    }

    public static boolean isBeneficial(int kind) {
        return kind < 2 || kind > 4;
    }

    /**
     * received starts (or restarts) the timer; an effect from equipment never runs out.
     */
    public void attach(Actor actor, boolean received) {
        owner = actor;
        active = true;
        timer = received ? DURATION : -1;
    }

    /**
     * Bleed takes 1% of max HP (at least 1) every 10 ticks; stun keeps the owner from choosing
     * its next action.
     */
    public void update() {
        if (!active || timer < 0) {
            return;
        }
        if (kind == 2 && timer % 10 == 0) {
            owner.takeDamage(owner.stats[4] / 100 + 1);
        } else if (kind == 4) {
            owner.stateFrame = 0;
        }
        if (--timer <= 0) {
            active = false;
        }
    }
}
