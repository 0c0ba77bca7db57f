/*
 * Builds a battle stack from per-kind tables in BattleEngine plus a stat bonus array, and for
 * player stacks (side 0) adds abilities and reach from the hero's equipment. It draws the stack
 * with effect overlays, a count badge and, while shooting, a projectile that moves toward target
 * as stepIndex advances. Timed effects are kept as packed ints: type in bits 0-9, duration in bits
 * 10-19 and a signed amount in bits 20-31. addModifier applies a stat change at once and
 * removeEffect undoes it from the stored amount, while tick applies per-tick healing and damage
 * and counts durations down. applyDelta keeps count in step with hitPoints.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Battle unit: a stack of count units of one kind, whose hitPoints are the points of the whole stack.
 */
public final class Actor extends Sprite {

    /**
     * set true while the actor's shot is drawn
     */
    public boolean shooting;

    /**
     * set for a stack whose losses the battle's end settles; a summoned stack is not
     */
    public boolean counted;

    /**
     * Set true by the constructor; nothing in this class clears it.
     */
    public boolean canRetaliate;

    /**
     * set until the stack has acted this round
     */
    public boolean canAct;

    /**
     * army slot of a player stack, -1 for none
     */
    public int slot;

    /**
     * sprite type
     */
    public int kind;

    /**
     * units in the stack
     */
    public int count;

    /**
     * Initial count, recorded only for counted stacks; it stays 0 otherwise.
     */
    public int startCount;

    /**
     * remaining points of the whole stack
     */
    public int hitPoints;

    /**
     * Per-kind initiative, plus 2 for a player stack while world flag 5 is set.
     */
    public int initiative;

    /**
     * Per-kind reach, raised by one for a player stack with equipment id 26 when it already
     * exceeds 1.
     */
    public int reach;

    public int pace;

    /**
     * The four attack and defence stats are the stat bonus plus the kind's base stat, and may
     * later be moved by modifiers of types 3 and 4.
     */
    public int attack;

    public int rangedAttack;

    public int defence;

    public int rangedDefence;

    public int minDamage;

    public int maxDamage;

    public int affinity;

    /**
     * Current animation state; change it through setState so frame and animated follow.
     */
    public int state;

    /**
     * uses of ability 2: bits 0-1 count them, bit 2 marks a use this turn
     */
    public int abilityUses;

    /**
     * ability ids
     */
    public byte[] abilities = null;

    /**
     * Packed effect entries, null rather than empty when there are none, so every reader tests for
     * null first.
     */
    private int[] effects = null;

    /**
     * Stack aimed at by a shot; draw uses its pixel position as the projectile's end point.
     */
    public Actor target;

    /**
     * side 0 makes a player stack and any other value an enemy; stat_bonus needs at least six
     * entries, read in base-stat order.
     */
    public Actor(int type, int stack_size, int side, int x, int y, int[] stat_bonus, boolean counts, int army_slot) {
        slot = army_slot;
        kind = type;
        count = stack_size;
        active = (side == 0);
        tileX = x;
        tileY = y;
        counted = counts;

        // Pixel x depends on both tile coordinates, while pixel y depends only on the row.
        pixelX = BattleEngine.tileX(tileX, tileY);
        pixelY = BattleEngine.tileY(tileY);

        if (counted) {
            startCount = count;
        }
        // hitPoints is count times points per unit, so 3 units of 10 points gives 30.
        hitPoints = count * BattleEngine.getHitPoints(kind);
        initiative = BattleEngine.getInitiative(kind) + (((active) && (GameWorld.isFlagSet(5))) ? 2 : 0);

        // Sets frame and animated for the idle state; animStart -1 comes from here.
        setState(0, -1);

        moves = BattleEngine.getMoves(kind);
        reach = BattleEngine.getReach(kind);
        abilities = BattleEngine.getAbilities(kind);

        boolean extra_reach = false;

        // Collects the abilities of equipped items that the kind lacks; the item id sits above the
        // low byte of each slot value, and -1 marks an empty slot.
        byte[] found = new byte[20];
        int n = 0;

        for (int i = 0; i < GameWorld.equipSlots.length; i++) {
            if (GameWorld.equipSlots[i] != -1) {
                // Equipment id 26 in the low byte gives the +1 reach below, applied only when
                // reach exceeds 1.
                if ( (GameWorld.equipSlots[i] & 255) == 26) {
                    extra_reach = true;
                }
                int ability = 0;
                if ( (ability = GameWorld.getEquipAbility(GameWorld.equipSlots[i] >> 8)) != -1) {
                    if (!this.hasAbility(ability)) {
                        found[n++] = (byte) ability;
                    }
                }
            }
        }
        // Trims the buffer to the n abilities found.
        byte[] granted = GameUtil.resize(found, n);

        // Equipment counts only for player stacks; enemy stacks keep the kind's abilities.
        if ( (granted.length > 0) && (active)) {
            if (abilities == null) {
                abilities = granted;
            } else {
                // Granted abilities go after the kind's own.
                abilities = GameUtil.spliceBytes(abilities, granted, abilities.length, 0, 1);
            }
        }

        if ( ( (reach > 1) && (extra_reach)) && (active)) {
            reach++;
        }

        pace = BattleEngine.getPace(kind);

        // Base stats are read as attack, defence, ranged attack, ranged defence, minimum damage
        // and maximum damage.
        short[] base_stats = BattleEngine.getBaseStats(kind);
        attack = stat_bonus[0] + base_stats[0];
        defence = stat_bonus[1] + base_stats[1];
        rangedAttack = stat_bonus[2] + base_stats[2];
        rangedDefence = stat_bonus[3] + base_stats[3];
        // Both values are the average of the stat bonus and the base stat, so 5 and 8 give 6.
        minDamage = (stat_bonus[4] + base_stats[4]) / 2;
        maxDamage =  (stat_bonus[5] + base_stats[5]) / 2;

        affinity =  BattleEngine.getAffinity(kind);

        // Unlike reach and granted abilities, this equipment damage bonus is added whatever the
        // side.
        int add = GameWorld.sumEquipStat(7);
        if (add != 0) {
            minDamage += add;
            maxDamage += add;
        }

        target = null;
        // Enemy stacks are drawn mirrored so the two sides face each other.
        reversed = (!active);
        enabled = true;
        hasTurn = false;
        moving = false;

        stepIndex = 0;

        canRetaliate = true;
        canAct = true;

        int bonus = GameWorld.sumEquipStat(2);

        if ( (bonus > 0) && (active)) {
            // The bonus becomes a type 11 modifier worth a fifth of it (12 gives 2) with the
            // largest duration the 10-bit field holds; type 11 changes no stat here, so it is only
            // recorded.
            addModifier(11, 1023, bonus / 5);
        }

        abilityUses = 0;
    }

    public final void draw(Graphics graphics, int dx, int dy, int[] clip) {
        // Moves the tile's pixel position to the sprite's top-left corner, 8 left and 16 up.
        int act_disp_x = pixelX + dx - 8;
        int act_disp_y = pixelY + dy - 16;

        super.draw(graphics, act_disp_x, act_disp_y, clip);

        if ( (this.findEffect(0) != -1) && (enabled)) {
        	GameUtil.drawAnimated(graphics, 93, act_disp_x + 8, act_disp_y + 8, 0, false, clip);
        }
        // The overlay for effect 1 is shown only while effect 0 is absent, so at most one overlay
        // is drawn.
        if ( (this.findEffect(1) != -1) && (this.findEffect(0) == -1) && (enabled)) {
        	GameUtil.drawAnimated(graphics, 105, act_disp_x + 8, act_disp_y + 8, 0, false, clip);
        }

        // The badge is hidden while the stack walks or shoots.
        if ( (count > 0) && ( !moving) && (!shooting)) {
            short[] chr;
            int tw = GameUtil.textWidth(chr = GameUtil.toTextCodes(count + ""), 0, chr.length);
            int th = GameUtil.lineHeight();

            // The badge starts 6 pixels in and, for a mirrored stack, is shifted left by its own
            // width.
            int badge_x = act_disp_x + (6 - ( (reversed) ? tw : 0));
            int badge_y = act_disp_y - 4;

            GameUtil.applyClip(graphics, clip);
            // Effect 2 turns the badge red; otherwise its colour shows whose turn it is.
            graphics.setColor( (this.findEffect(2) == -1)
                            ? (hasTurn ? 1852632 : 0)
                            : 16711680);
            graphics.fillRect(badge_x, badge_y - th, tw, th);

            if (hasTurn) {
               graphics.setColor(12058507);
               graphics.drawRect(badge_x - 1, badge_y - th, tw + 1, th);
            }

            GameUtil.drawText(graphics, chr, badge_x, badge_y, 8, clip, (active) ? 1 : 0);
        }

        if ( (shooting) && (BattleEngine.projectile != -1)  && (target != null)) {
            int target_x = target.pixelX;
            int target_y = target.pixelY;

            // step divides the distance into at most 8 parts: a 64-pixel gap gives 8 steps of 8
            // pixels, and a 200-pixel gap gives 8 steps of 25, so stepIndex 8 reaches the target.
            int step = GameUtil.min(8,
                                  GameUtil.max(GameUtil.abs(target_x - this.pixelX), GameUtil.abs(target_y - this.pixelY)) / 8);

            int shot_x = this.pixelX + BattleEngine.tileWidth / 2 + ( (target_x - this.pixelX) / step) * stepIndex +
                        GameUtil.boardOffsetX;
            int shot_y = this.pixelY + BattleEngine.tileHeight / 2 - GameUtil.frameHeight(BattleEngine.projectile) / 2 +
                        ( (target_y - this.pixelY) / step) * stepIndex + GameUtil.boardOffsetY;

            // The projectile frame is mirrored when the target lies to the left.
            GameUtil.drawFrame(graphics, BattleEngine.projectile, shot_x, shot_y, Graphics.HCENTER | Graphics.VCENTER, clip, target_x < this.pixelX);
        }
    }

    /**
     * Adjust actor's battlepoints
     *
     * @param quantity Quantity of the modifier
     */
    public final int applyDelta(int quantity) {
        // Returns the change actually made, which is smaller than quantity when healing is capped:
        // 21 points in 3 units of 10 plus 15 gives 36, capped to 30, so 9 is returned.
        int before = hitPoints;
        hitPoints += quantity;

        if (hitPoints <= 0) {
            count = 0;

            // A stack at zero or below is disabled and loses its turn, and hitPoints is left as it
            // is.
            enabled = false;
            hasTurn = false;
        } else {
            int perUnit = BattleEngine.getHitPoints(kind);

            if (before > hitPoints) {
                // Losses round the count up, so 21 points at 10 each leaves 3 units.
                count = (hitPoints + perUnit - 1) / perUnit;
            } else {
                // Gains cannot go above the points of the units left, so dead units are not
                // revived.
                hitPoints = GameUtil.min(hitPoints, count * perUnit);
            }
        }
        return hitPoints - before;
    }

    public final void setState(int new_state, int start_tick) {
        state = new_state;
        animStart = start_tick;

        // State 4 always uses animated frame 119, whatever the kind.
        frame = (state == 4) ? 119 : BattleEngine.getStateFrame(kind, state);
        animated = (state == 4) ? true : (BattleEngine.getStateFrameMode(kind, state) == 2);
    }

    public final void addEffect(int key, int val) {
        // Ability 10 blocks effect 0.
        if ((key == 0) && (this.hasAbility(10))) {
            return;
        }
        int exist = this.findEffect(key);
        // An existing entry of the same key is overwritten, so each key appears at most once; val
        // lands in the duration field and the amount stays 0.
        if (exist != -1) {
            effects[exist] = (key) | (val << 10);
            return;
        }
        if (effects == null) {
            effects = new int[] {(key) | (val << 10)};
            return;
        }
        effects = GameUtil.splice(effects, new int[] {
                              (key) | (val << 10)},
                              effects.length, 1, 0);
    }

    /**
     * Adds a timed modifier to this actor
     *
     * @param type Type of the modifier
     * @param duration duration in ticks
     * @param amount amount of the modifier
     */
    public final void addModifier(int type, int duration, int amount) {
        // Ability 10 blocks type 10 and ability 12 blocks type 9.
        if ( ( (type == 10) && (this.hasAbility(10))) || ( (type == 9) && (this.hasAbility(12)))) {
            return;
        }

        int exist = this.findEffect(type);

        // For types 2 to 6 the old entry is removed first, undoing its stat change, so these types
        // replace rather than stack; other types may hold several entries.
        if ( (exist != -1) && (type >= 2) && (type <= 6)) {
            removeEffect(exist);
        }

        switch (type) {
            case 3:
                attack += amount;
                rangedAttack += amount;
                break;
            case 4:
                defence += amount;
                rangedDefence += amount;
                break;
            case 5:
                moves += amount;
                break;
            case 6:
                minDamage += amount;
                break;
            case 10:
                active = ! (active);
                break;
        }

        if (effects == null) {
            effects = new int[] {
                            (type) | ( (duration & 1023) << 10) |
                            ( (amount & 4095) << 20)};
            return;
        }

        effects = GameUtil.splice(effects, new int[] {
                             (type) | ( (duration & 1023) << 10) |
                             ( (amount & 4095) << 20)},
                             effects.length, 1, 0);
    }

    public final void removeEffect(int index) {
        int amount = 0;

        // The signed amount is read back so the stat changes made by addModifier can be reversed;
        // entries with amount 0 change no stat.
        if ( (amount = effects[index] >> 20) != 0) {
            switch (effects[index] & 1023) {
                case 3:
                    attack -= amount;
                    rangedAttack -= amount;
                    break;
                case 4:
                    defence -= amount;
                    rangedDefence -= amount;
                    break;
                case 5:
                    moves -= amount;
                    break;
                case 6:
                    minDamage -= amount;
                    break;
                case 10:
                    active = ! (active);
                    break;
            }
        }
        // Removing an entry shifts the later ones down one index.
        effects = GameUtil.splice(effects, new int[0], index, 1, 1);
        if (effects.length == 0) {
            effects = null;
        }
    }

    public final void clearEffects() {
        while (effects != null) {
            // Always index 0, since each removal shifts the rest forward until the array becomes
            // null.
            removeEffect(0);
        }

        // The equipment modifier is added again after the clear, as in the constructor.
        int bonus = GameWorld.sumEquipStat(2);

        if ( (bonus > 0) && (active)) {
            addModifier(11, 1023, bonus / 5);
        }
    }

    /**
     * Returns the first entry whose low 10 bits match, or -1.
     */
    public final int findEffect(int type) {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if ( (effects[i] & 1023) == type) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public final int getEffectValue(int i) {
        // Arithmetic shift, so negative amounts keep their sign.
        return (effects[i] >> 20);
    }

    public final void tick() {
        int quantity;
        // Ability 7 heals 50 points a tick; a full stack heals 0, so no number is shown.
        if (this.hasAbility(7) && (quantity = this.applyDelta(50)) != 0) {
            BattleEngine.addEffect(pixelX, pixelY, (active) ? 1 : 0, quantity);
        }

        if (effects != null) {
            // Walks from the end, so removing an entry does not shift an entry still to be
            // visited.
            int loop = effects.length - 1;

            while (true) {
                // removeEffect can set effects to null during the loop.
                if ( (effects != null) && (loop >= 0)) {
                    int duration = effects[loop] >> 10 & 1023;
                    // Types 8 and 9 change hitPoints by their amount each tick while the stack is
                    // enabled, and a loss plays state 3.
                    if ( ( (effects[loop] & 1023) == 8) ||
                        ( (effects[loop] & 1023) == 9)) {
                        if (enabled) {
                            int amount = effects[loop] >> 20;
                            this.applyDelta(amount);
                            if (amount != 0) {
                                BattleEngine.addEffect(pixelX, pixelY,
                                        (active) ? 1 : 0, amount);
                            }
                            if (amount < 0) {
                                this.setState(3, GameUtil.tickCount);
                            }
                        }
                    }
                    if (duration > 1) {
                        // The mask clears bits 10-19 so the decremented duration can be put back
                        // in place; an entry at duration 1 is removed instead.
                        effects[loop] = ( (effects[loop] & -1047553) |
                                         (duration - 1) << 10);
                    } else if (duration <= 1) {
                        this.removeEffect(loop);
                    }
                    loop--;
                    continue;
                }
                break;
            }
        }
    }

    public final boolean hasAbility(int ability) {
        // A stack with no abilities has none to match.
        if (abilities == null) {
            return false;
        }
        for (int i = 0; i < abilities.length; i++) {
            if (abilities[i] == ability) {
                return true;
            }
        }
        return false;
    }

}
