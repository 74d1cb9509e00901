/**
 * An item from data.bin. Categories: 0 material, 1 restores HP/MP, 2 equipment, 3 accessory.
 * effects[j] are the equipment bonuses that getEquipStats reads; a non-zero entry also gives
 * the wearer status effect j. materials lists the items the smith needs to craft it.
 */
public final class Item {
    public short id;
    public String name;
    public byte category;
    public short price;
    public short count;
    public short hp;
    public short mp;
    public short attack;
    public short defense;
    public short strength;
    public short vitality;
    public short magic;
    public byte effects[] = new byte[8];
    public short materials[] = new short[0];
    public boolean equipped;

    public boolean isStackable() {
        return category < 2;
    }

    public boolean isEquipment() {
        return category >= 2;
    }

    public boolean isAccessory() {
        return category == 3;
    }

    public Item copy() {
        Item item = new Item();
        item.id = id;
        item.name = name;
        item.category = category;
        item.price = price;
        item.count = count;
        item.hp = hp;
        item.mp = mp;
        item.attack = attack;
        item.defense = defense;
        item.strength = strength;
        item.vitality = vitality;
        item.magic = magic;
        item.effects = effects;
        item.materials = materials;
        item.equipped = equipped;
        return item;
    }
}
