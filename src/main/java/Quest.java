/**
 * A quest from data.bin. unlocked means it can be offered, accepted that the hero took it,
 * objectiveDone that its goal is met, and closed that it was handed in.
 */
public final class Quest {
    public String name;
    public String text;
    public short rewardGold;
    public short rewardExp;
    public boolean unlocked;
    public boolean accepted;
    public boolean objectiveDone;
    public boolean closed;
}
