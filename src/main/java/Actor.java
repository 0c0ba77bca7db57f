import javax.microedition.lcdui.Graphics;

/**
 * Battle unit; stacks counts units and timer holds the points of the whole stack.
 */
public final class Actor extends Sprite {

    /**
     * set true while the actor's shot is drawn
     */
    public boolean selected;

    public boolean hovered;

    public boolean placed;

    public boolean upgraded;

    /**
     * sprite level
     */
    public int level;

    /**
     * sprite type
     */
    public int kind;

    /**
     * stack size
     */
    public int stacks;

    public int baseStacks;

    /**
     * remaining points of the whole stack
     */
    public int timer;

    public int maxLoad;

    public int capacity;

    public int cost;

    public int minX;

    public int maxX;

    public int minY;

    public int maxY;

    public int reach;

    public int range;

    public int power;

    public int state;

    public int spawnIndex;

    /**
     * ability ids
     */
    public byte[] abilities = null;

    private int[] effects = null;

    public Actor target;

    public Actor(int type, int stack_size, int flag, int x, int y, int[] qty, boolean hover, int item_level) {
        level = item_level;
        kind = type;
        stacks = stack_size;
        active = (flag == 0);
        tileX = x;
        tileY = y;
        hovered = hover;

        // Screen position comes from BattleEngine, which may depend on both coordinates.
        pixelX = BattleEngine.tileX(tileX, tileY);
        pixelY = BattleEngine.tileY(tileY);

        if (hovered) {
            baseStacks = stacks;
        }
        // timer is stacks times points per unit, so 3 units of 10 points gives 30.
        timer = stacks * BattleEngine.getRange(kind);
        maxLoad = BattleEngine.getSprite(kind) + (((active) && (GameWorld.isFlagSet(5))) ? 2 : 0);

        setKind(0, -1);

        moves = BattleEngine.getAttackPower(kind);
        capacity = BattleEngine.getLevel(kind);
        abilities = BattleEngine.getAllowedTiles(kind);

        boolean no_corrosion = false;

        byte[] abilz = new byte[20];
        int n = 0;

        // Equipment adds abilities it grants that are not already present, up to 20 entries.
        for (int i = 0; i < GameWorld.equipSlots.length; i++) {
            if (GameWorld.equipSlots[i] != -1) {
                // Equipment id 26 in the low byte gives the +1 capacity below, applied only when
                // capacity exceeds 1.
                if ( (GameWorld.equipSlots[i] & 255) == 26) {
                    no_corrosion = true;
                }
                int ability = 0;
                if ( (ability = GameWorld.getUnitExtra(GameWorld.equipSlots[i] >> 8)) != -1) {
                    if (!this.hasAbility(ability)) {
                        // Equipment abilities apply only to the active side.
                        abilz[n++] = (byte)GameWorld.getUnitExtra(GameWorld.equipSlots[i] >> 8);
                    }
                }
            }
        }
        byte[] abil = GameUtil.trimBytes(abilz, n);

        if ( (abil.length > 0) && (active)) {
            if (abilities == null) {
                abilities = abil;
            } else {
                abilities = GameUtil.spliceBytes(abilities, abil, abilities.length, 0, 1);
            }
        }

        if ( ( (capacity > 1) && (no_corrosion)) && (active)) {
            capacity++;
        }

        cost = BattleEngine.getFlags(kind);

        short[] actor_info = BattleEngine.getBaseStats(kind);
        minX = qty[0] + actor_info[0];
        minY = qty[1] + actor_info[1];
        maxX = qty[2] + actor_info[2];
        maxY = qty[3] + actor_info[3];
        // Both values are the average of the quantity and the base stat, so 5 and 8 give 6.
        reach = (qty[4] + actor_info[4]) / 2;
        range =  (qty[5] + actor_info[5]) / 2;

        power =  BattleEngine.getDefence(kind);

        int add = GameWorld.sumEquipStat(7);
        if (add != 0) {
            reach += add;
            range += add;
        }

        target = null;
        reversed = (!active);
        enabled = true;
        hasTurn = false;
        moving = false;

        stepIndex = 0;

        placed = true;
        upgraded = true;

        int bonus = GameWorld.sumEquipStat(2);

        if ( (bonus > 0) && (active)) {
            // Duration 1023 is the largest value the 10-bit field holds; bonus 12 gives an amount
            // of 2.
            addModifier(11, 1023, bonus / 5);
        }

        spawnIndex = 0;
    }

    public final void draw(Graphics graphics, int dx, int dy, int[] clip) {
        // Draw offset centres a 16-pixel sprite horizontally and lifts it a full tile.
        int act_disp_x = pixelX + dx - 8;
        int act_disp_y = pixelY + dy - 16;

        super.draw(graphics, act_disp_x, act_disp_y, clip);

        if ( (this.findEffect(0) != -1) && (enabled)) {
        	GameUtil.drawAnimated(graphics, 93, act_disp_x + 8, act_disp_y + 8, 0, false, clip);
        }
        // Effect 1's overlay is drawn only when effect 0 is absent.
        if ( (this.findEffect(1) != -1) && (this.findEffect(0) == -1) && (enabled)) {
        	GameUtil.drawAnimated(graphics, 105, act_disp_x + 8, act_disp_y + 8, 0, false, clip);
        }

        if ( (stacks > 0) && ( !moving) && (!selected)) {
            short[] chr;
            int tw = GameUtil.textWidth(chr = GameUtil.toTextCodes(stacks + ""), 0, chr.length);
            int th = GameUtil.lineHeight();

            // For a reversed actor the badge is moved left by its own width.
            int ar_x = act_disp_x + (6 - ( (reversed) ? tw : 0));
            int ar_y = act_disp_y - 4;

            GameUtil.prepareGraphics(graphics, clip);
            // Effect 2 turns the badge red; otherwise its colour depends on visibility.
            graphics.setColor( (this.findEffect(2) == -1)
                            ? (hasTurn ? 1852632 : 0)
                            : 16711680);
            graphics.fillRect(ar_x, ar_y - th, tw, th);

            if (hasTurn) {
               graphics.setColor(12058507);
               graphics.drawRect(ar_x - 1, ar_y - th, tw + 1, th);
            }

            GameUtil.drawText(graphics, chr, ar_x, ar_y, 8, clip, (active) ? 1 : 0);
        }

        if ( (selected) && (BattleEngine.lastTarget != -1)  && (target != null)) {
            int cur_x = target.pixelX;
            int cur_y = target.pixelY;

            // The shot is split into at most 8 steps, roughly one per 8 pixels of distance, and
            // stepIndex is the current step.
            int step = GameUtil.min(8,
                                  GameUtil.maxValue(GameUtil.absValue(cur_x - this.pixelX), GameUtil.absValue(cur_y - this.pixelY)) / 8);

            int arr_x = this.pixelX + BattleEngine.tileWidth / 2 + ( (cur_x - this.pixelX) / step) * stepIndex +
                        GameUtil.boardOffsetX;
            int arr_y = this.pixelY + BattleEngine.tileHeight / 2 - GameUtil.frameHeight(BattleEngine.lastTarget) / 2 +
                        ( (cur_y - this.pixelY) / step) * stepIndex + GameUtil.boardOffsetY;

            GameUtil.drawFrame(graphics, BattleEngine.lastTarget, arr_x, arr_y, 3, clip, cur_x < this.pixelX);
        }
    }

    /**
     * Adjust actor's battlepoints
     *
     * @param quantity Quantity of the modifier
     */
    public final int applyDelta(int quantity) {
        int l = timer;
        timer += quantity;

        // At zero or fewer points the stack dies and is hidden.
        if (timer <= 0) {
            stacks = 0;

            enabled = false;
            hasTurn = false;
        } else {
            int range = BattleEngine.getRange(kind);

            if (l > timer) {
                // Losses round stacks up, so 21 points at 10 each leaves 3 units.
                stacks = (timer + range - 1) / range;
            } else {
                // Gains cannot go above the points of the current stacks, so dead units are not
                // revived.
                timer = GameUtil.min(timer, stacks * range);
            }
        }
        // Returns the change actually applied after the cap.
        return timer - l;
    }

    public final void setKind(int anim_mode, int anim_tick) {
        state = anim_mode;
        animStart = anim_tick;

        // State 4 forces animated frame 119 regardless of kind.
        frame = (state == 4) ? 119 : BattleEngine.getMaskedStat(kind, state);
        animated = (state == 4) ? true : (BattleEngine.getShiftedStat(kind, state) == 2);
    }

    public final void addEffect(int key, int val) {
        if ((key == 0) && (this.hasAbility(10))) {
            return;
        }
        int exist = this.findEffect(key);
        if (exist != -1) {
            // Effects store the type in bits 0-9 and the value from bit 10; an existing entry of
            // the same type is overwritten.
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
     * @param int_Handle duration in ticks
     * @param int_Handle2 amount of the modifier
     */
    public final void addModifier(int type, int int_Handle, int int_Handle2) {
        // Ability 10 blocks modifier 10 and ability 12 blocks modifier 9.
        if ( ( (type == 10) && (this.hasAbility(10))) || ( (type == 9) && (this.hasAbility(12)))) {
            return;
        }

        int exist = this.findEffect(type);

        if ( (exist != -1) && (type >= 2) && (type <= 6)) {
            removeEffect(exist);
        }

        switch (type) {
            case 3:
                // Stat changes are applied now and undone by removeEffect using the amount stored
                // from bit 20.
                minX += int_Handle2;
                maxX += int_Handle2;
                break;
            case 4:
                minY += int_Handle2;
                maxY += int_Handle2;
                break;
            case 5:
                moves += int_Handle2;
                break;
            case 6:
                reach += int_Handle2;
                break;
            case 10:
                active = ! (active);
                break;
        }

        if (effects == null) {
            effects = new int[] {
                            (type) | ( (int_Handle & 1023) << 10) |
                            ( (int_Handle2 & 4095) << 20)};
            return;
        }

        effects = GameUtil.splice(effects, new int[] {
                             (type) | ( (int_Handle & 1023) << 10) |
                             ( (int_Handle2 & 4095) << 20)},
                             effects.length, 1, 0);
    }

    public final void removeEffect(int l) {
        int i = 0;

        // Modifiers with amount 0 store nothing to undo.
        if ( (i = effects[l] >> 20) != 0) {
            switch (effects[l] & 1023) {
                case 3:
                    minX -= i;
                    maxX -= i;
                    break;
                case 4:
                    minY -= i;
                    maxY -= i;
                    break;
                case 5:
                    moves -= i;
                    break;
                case 6:
                    reach -= i;
                    break;
                case 10:
                    active = ! (active);
                    break;
            }
        }
        // An empty array is turned back into null so a null check means no effects.
        effects = GameUtil.splice(effects, new int[0], l, 1, 1);
        if (effects.length == 0) {
            effects = null;
        }
    }

    public final void clearEffects() {
        // Each removal undoes its stat change, then the equipment bonus is added again.
        while (effects != null) {
            removeEffect(0);
        }

        int bonus = GameWorld.sumEquipStat(2);

        if ( (bonus > 0) && (active)) {
            addModifier(11, 1023, bonus / 5);
        }
    }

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
        return (effects[i] >> 20);
    }

    public final void tick() {
        int quantity;
        // Ability 7 regenerates 50 points each tick; the effect is shown only when something
        // changed.
        if (this.hasAbility(7) && (quantity = this.applyDelta(50)) != 0) {
            BattleEngine.addEffect(pixelX, pixelY, (active) ? 1 : 0, quantity);
        }

        if (effects != null) {
            int loop = effects.length - 1;

            // Walking backwards keeps earlier indices valid when an entry is removed.
            while (true) {
                if ( (effects != null) && (loop >= 0)) {
                    int cooldown = effects[loop] >> 10 & 1023;
                    // Types 8 and 9 apply their amount to the points each tick while enabled; a
                    // loss plays state 3.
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
                                this.setKind(3, GameUtil.defaultFrame);
                            }
                        }
                    }
                    if (cooldown > 1) {
                        // The mask clears the duration bits so the duration can be written again
                        // one lower.
                        effects[loop] = ( (effects[loop] & -1047553) |
                                         (cooldown - 1) << 10);
                    } else if (cooldown <= 1) {
                        // An effect is removed once its duration reaches 1 or less.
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
