/**
 * A skill from data.bin; the hero and enemies keep learned copies. charge counts ticks up to
 * cooldown, and the skill can be cast once it gets there.
 */
public final class Skill {
    public short id;
    public String name;
    public boolean learned;
    public short charge;
    public short cooldown;
    public short mpCost;
    public short power;
    public byte soundFrame;
    public byte soundId;
    public byte hitInterval;
    public byte bleedChance;
    public byte stunChance;
    public byte slowChance;

    public int getMpCost() {
        return mpCost;
    }

    /**
     * The skill's power plus the caster's magic base (stats[8]).
     */
    public int getDamageBonus(Actor caster) {
        return power + (caster != null ? caster.stats[8] : 0);
    }

    public Skill copy() {
        Skill s = new Skill();
        s.id = id;
        s.name = name;
        s.learned = learned;
        s.charge = charge;
        s.cooldown = cooldown;
        s.mpCost = mpCost;
        s.power = power;
        s.soundFrame = soundFrame;
        s.soundId = soundId;
        s.hitInterval = hitInterval;
        s.bleedChance = bleedChance;
        s.stunChance = stunChance;
        s.slowChance = slowChance;
        return s;
    }
}
