/*
 * One actor of a side-scrolling game whose byte type picks its behaviour: the sprite held as
 * engine.player (type 0), walking allies (type 3), ground, flying and bomber units, shots, blasts,
 * pickups and effects. The constructor sets per-type defaults, often anchoring the box to the
 * ground line levelLengths[levelGroup()]. move advances position and animation each tick and may
 * change the type. stillActive returns false when the actor should be dropped, calling die,
 * spawnDrop or adding follow-up actors on the way. Every method reads and writes shared GameScreen
 * state: sizes, tile tables, upgrades, flagsOn, score and the actor Vectors.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ActorSprite
{
    /**
     * Shared GameScreen that every method reads for sizes, tile tables, upgrade levels, score and
     * the actor lists it appends to.
     */
    private final GameScreen engine;
    /**
     * Indexes sizes and tileIndices and selects the branch in every switch; move rewrites it at
     * run time (10, 11 and 12 swap, as do 8 and 33), so the size and strip in use change with it.
     */
    public byte type;
    /**
     * Top-left corner in world units; paint maps it to pixels with (posX-scrollOffset)/10. Type 36
     * instead holds screen coordinates, converted once in the constructor.
     */
    public int posX;
    public int posY;
    /**
     * Per-tick step. Type 1 uses velX as its start delay and type 36 uses it to carry the pickup
     * type that made it.
     */
    public int velX;
    public int velY;
    /**
     * Starts as a copy of velX; types 10, 11 and 12 restore velX from it when switching, and type
     * 31 uses it as its horizontal step.
     */
    public int speed;
    /**
     * Starts as a copy of velY; type 9 uses it as the magnitude for reflecting velY, and type 31
     * uses it as its fall step.
     */
    public int bounceSpeed;
    /**
     * Countdown before the next random decision for types 9, 10 and 11; type 12 uses it to count
     * finished animation frames.
     */
    public int timer;
    /**
     * Tile index within the actor's strip. For the one-shot types 1, 4, 5, 29, 34 and 35,
     * stillActive removes the actor once it passes the strip length.
     */
    public byte frame;
    /**
     * Ticks spent on the current frame, compared with tileCounts[tileIndices[type]][frame] to
     * decide when to advance.
     */
    public byte frameTick;
    /**
     * Hit points. Types 6, 13, 30 and the pickups also lose one per move, so health doubles as a
     * lifetime.
     */
    public int health;
    /**
     * Full health used to restore the player and to pick type 3 damage tiles. Types 6, 13 and 30
     * add one per move, so it also grows with age.
     */
    public int maxHealth;
    /**
     * For types 14–27, 31 and 36, move uses it as the ±1 direction of the ping-pong frame
     * animation. No other method here reads it.
     */
    public int value;
    /**
     * Per-type scratch slots, created only for types 0, 8, 9, 10, 31 and 14–27. Types 11, 12 and
     * 33 inherit the array because they are reached only by changing type in move.
     */
    public int[] vars;

    /**
     * x and y are a position whose meaning depends on type: the top-left corner, a centre, or a
     * value that is replaced. For type 10, y can carry a health value instead. Many branches then
     * overwrite posY so the box's bottom sits on, or a fixed distance below, the ground line.
     */
    public ActorSprite(GameScreen e, byte t, int x, int y, int vx, int vy)
    {
        engine=e;
        type=t;
        posX=x;
        posY=y;
        speed=velX=vx;
        bounceSpeed=velY=vy;
        frame=0;
        // Random start tick from engine.randomInt(3), so actors spawned together do not animate in
        // lockstep.
        frameTick=(byte)e.randomInt(3);
        value=100;
        maxHealth=240;
        health=maxHealth;
        switch(type)
        {
        // vars layout: [1] tick within frame, [2] facing ±1, [3] top speed, [4] vertical speed,
        // [6] shot cycle, [7] bombs held, starting at upgrades[7], [8] bomb refill timer, [9]
        // death ticks.
        case 0:
            vars=new int[10];
            vars[0]=0;
            vars[1]=0;
            // Facing starts at -1, so move's frame logic first keeps the player on the left-facing
            // frames, 7 or lower.
            vars[2]=-1;
            vars[3]=60;
            vars[4]=34;
            vars[6]=0;
            // Bombs start full at the current capacity upgrades[7].
            vars[7]=e.upgrades[7];
            vars[8]=0;
            vars[9]=0;
            frame=0;
            value=50;
            maxHealth=500;
            health=maxHealth;
            break;
        case 1:
            // Types 1 and 4 are given a centre point; subtracting half the box makes posX and posY
            // the top-left corner.
            posX-=e.sizes[(int)type][0]/2;
            posY-=e.sizes[(int)type][1]/2;
            // A type 1 blast damages everything it overlaps once, at creation, using velY as the
            // damage. Blasts made with vy 0 hit nothing because damageArea returns on damage of
            // zero or less.
            damageArea(velY);
            break;
        case 4:
            posX-=e.sizes[(int)type][0]/2;
            posY-=e.sizes[(int)type][1]/2;
            break;
        case 13:
            value=50;
            health=32;
            break;
        case 6:
            // Worked: upgrades[8] of 2 gives 70*14/10 = 98.
            value=70*(10+2*e.upgrades[8])/10;
            health=16;
            break;
        case 30:
            // Worked: upgrades[9] of 1 gives 200*12/10 = 240.
            value=200*(10+2*e.upgrades[9])/10;
            health=16;
            break;
        case 28:
            value=0;
            maxHealth=1;
            health=maxHealth;
            break;
        case 29:
            posX-=50;
            // Type 29 sits 50 left of x, with its bottom 20 units below the ground line.
            posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1]+20;
            frameTick=0;
            break;
        case 31:
            maxHealth=70;
            // Type 31 starts fully above the top edge, between 10 and 10+randomInt(20) units
            // higher than its own height.
            posY=-10-e.randomInt(20)-e.sizes[(int)type][1];
            value=1;
            health=maxHealth;
            // Random sideways drift of 10-randomInt(20) per tick, later scaled by upgrades[4] in
            // move.
            speed=10-e.randomInt(20);
            bounceSpeed=25;
            vars=new int[1];
            // vars[0] is a state. 2 on spawn. 1 makes move show the last tile, fall twice as fast
            // and lose 10 health a tick. 0 (set by damageArea and the type 20 pickup) makes
            // stillActive call spawnDrop and die.
            vars[0]=2;
            // Random tile that skips the last two of the strip; move shows the last tile when
            // vars[0] is 1.
            frame=(byte)e.randomInt(e.tileCounts[e.tileIndices[(int)type]].length-2);
            break;
        case 8:
            maxHealth=e.scaleByLevel(3000);
            posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1];
            value=500;
            speed=10;
            velX=-speed;
            health=maxHealth;
            vars=new int[2];
            vars[0]=0;
            vars[1]=0;
            // Random start within the first third of the strip; move then loops over the whole
            // strip.
            frame=(byte)e.randomInt(e.tileCounts[e.tileIndices[(int)type]].length/3);
            break;
        case 10:
            // A y above -999 is taken as a health value, not a position. A type 31 that lands with
            // 40 health is passed 40 as y, so the new type 10 starts with maxHealth 40. Otherwise
            // it gets 70.
            if(posY>-999)
                maxHealth=posY;
            else
                maxHealth=70;
            // Bottom of the box on the ground line. move repeats this on every type change, since
            // types 11 and 12 can have other heights.
            posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1];
            value=0;
            health=maxHealth;
            speed=20;
            velX=-speed;
            vars=new int[2];
            vars[0]=0;
            vars[1]=0;
            frame=(byte)e.randomInt(e.tileCounts[e.tileIndices[(int)type]].length/2);
            break;
        case 3:
            maxHealth=600;
            value=60;
            posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1];
            health=maxHealth;
            // The strip is in thirds: paint picks the third from remaining health and move cycles
            // within one third.
            frame=(byte)e.randomInt(e.tileCounts[e.tileIndices[(int)type]].length/3);
            break;
        case 5:
            posX-=e.sizes[(int)type][0]/2;
            posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1];
            break;
        case 34:
            posX-=e.sizes[(int)type][0]/2;
            // Bottom 50 below the ground line, centred on x, and it damages overlaps at once just
            // like type 1.
            posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1]+50;
            damageArea(velY);
            break;
        case 35:
            posX-=10;
            posY+=110;
            break;
        case 9:
            maxHealth=e.scaleByLevel(150);
            timer=0;
            vars=new int[1];
            frame=0;
            health=maxHealth;
            break;
        // Converts world coordinates to screen coordinates once, with the same formula paint uses
        // for other types. move and paint then work on posX and posY directly in pixels.
        case 36: posX=0+(posX-e.scrollOffset)/10; posY=38+posY/10+e.scrollY;
            break;
        case 7: maxHealth=1; posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1]+50; value=300; health=maxHealth;
            break;
        case 32:
            maxHealth=1000;
            posY=e.levelLengths[e.levelGroup()]-e.sizes[(int)type][1];
            value=0;
            health=maxHealth;
            break;
        default:
            // Types 14–27 are pickups. flagsOn[type-14] marks one as live so spawnDrop can skip
            // some kinds while one exists, and stillActive clears it on removal.
            if(type>=14 && type<=27)
            {
                e.flagsOn[type-14]=true;
                value=1;
                vars=new int[1];
                // -1 puts the pickup in its falling state in move until its bottom reaches the
                // ground.
                vars[0]=-1;
            }
            break;
        }
    }

    // does this contain another's center?
    public final boolean containsCenterOf(ActorSprite a)
    {
        // Centre of this actor's box; the checks below test whether that point lies inside a's
        // box, edges included.
        int cx=posX+engine.sizes[(int)type][0]/2;
        int cy=posY+engine.sizes[(int)type][1]/2;
        if(a.posX<=cx && a.posX+engine.sizes[(int)a.type][0]>=cx)
            if(a.posY<=cy && a.posY+engine.sizes[(int)a.type][1]>=cy)
                return true;
        return false;
    }

    /**
     * Inclusive interval test on x only. Boxes 0..100 and 100..150 count as overlapping because
     * touching edges match.
     */
    public final boolean overlapsHorizontally(ActorSprite a)
    {
        if((a.posX>=posX && a.posX<=posX+engine.sizes[(int)type][0])
            || (a.posX<=posX && a.posX+engine.sizes[(int)a.type][0]>=posX))
            return true;
        return false;
    }

    /**
     * Both axes with the same inclusive rule, so a shared edge or corner is a hit.
     */
    public final boolean overlaps(ActorSprite a)
    {
        if(((a.posX>=posX && a.posX<=posX+engine.sizes[(int)type][0])
            || (a.posX<=posX && a.posX+engine.sizes[(int)a.type][0]>=posX))
        && ((a.posY>=posY && a.posY<=posY+engine.sizes[(int)type][1])
            || (a.posY<=posY && a.posY+engine.sizes[(int)a.type][1]>=posY)))
            return true;
        return false;
    }

    /**
     * Health may go far below zero, for example from a 100000 hit; stillActive treats zero or less
     * as dead for most types.
     */
    public final void takeDamage(int damage, byte attackType)
    {
        switch(attackType)
        {
        default:
            // Any attack type other than 0 on a type 3 also sets upgrades[5] to 8.
            if(type==3) engine.upgrades[5]=8;
            health-=damage;
            break;
        case 0:
            health-=damage;
            break;
        }
    }

    /**
     * Always charges engine.player, whatever actor it is called on, after scaling by upgrades[12]
     * per thousand and reducing when upgrades[2] is positive.
     */
    public final void attackPlayer(int damage, byte attackType)
    {
        // Worked: damage 50 at upgrades[12]=1000 gives 50, at 500 gives 25. While
        // upgrades[2] is positive (type 22 sets 240) the result is quartered by integer
        // division, 25 → 6.
        int newDamage=damage*engine.upgrades[12]/1000;
        if(engine.upgrades[2]<=0)
            engine.player.takeDamage(newDamage,attackType);
        else
            engine.player.takeDamage(newDamage/4,attackType);
    }

    /**
     * Called once per actor to decide whether it stays. A false return often comes after side
     * effects (die, spawnDrop, new actors, counters, flags). Calling it twice on a dead actor
     * would repeat them.
     */
    public final boolean stillActive()
    {
        switch(type)
        {
        case 3:
            if(health<=0)
            {
                // The type 3 death also lowers allyCount, matching the increment made when type 15
                // adds one.
                die(); engine.allyCount--;
                return false;
            }
            // A type 3 that walks past levelEnd is removed without die and counted in bonusBase.
            if(posX>engine.levelEnd)
            {
                engine.bonusBase++;
                return false;
            }
            break;
        case 13:
        case 6:
        {
            // For types 13 and 6 only the box bottom is computed, for the off-top test below.
            int eBottom=posY+engine.sizes[(int)type][1];
            // Falling through the ground clamps posY to the ground line and spawns wave kind 4
            // there, then removes the actor.
            if(posY > engine.levelLengths[engine.levelGroup()])
            {
                posY=engine.levelLengths[engine.levelGroup()];
                engine.spawnWave(posX,posY,4);
                return false;
            }
            // Health works as a lifetime here, since move takes one per tick. A type 13 starting
            // at 32 disappears about 32 ticks later unless it leaves the level sooner.
            if(eBottom < 0 || health<-1
            || posX + engine.sizes[(int)type][0] < 0 || posX > engine.levelEnd || health<=0)
                return false;
        }
            break;
        case 1:
        case 4:
        case 5:
        case 29:
        case 35:
        case 34:
            // One-shot animations end once frame runs past the last tile of their strip.
            if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length)
                return false;
            break;
        case 7:
        case 8:
        case 33:
        case 9:
        case 10:
        case 11:
        case 12:
            // Destroyed types first roll for a pickup and score in spawnDrop, then run die for
            // blasts and counters.
            if(health<=0)
            {
                spawnDrop(); die(); return false;
            }
            if(posX+engine.sizes[(int)type][0]<0 || posX>engine.levelEnd)
                return false;
            break;
        case 31:
            if(vars[0]==0)
            {
                spawnDrop(); die(); return false;
            }
            // Reaching the ground turns the unit into a type 10 at posX+10. health is passed as y,
            // so the constructor reuses it as the new maxHealth.
            if(posY+engine.sizes[(int)type][1]>engine.levelLengths[engine.levelGroup()])
            {
                engine.bombers.addElement(new ActorSprite(engine, (byte)10,posX+10,health,0,0));
                return false;
            }
            if(posX+engine.sizes[(int)type][0]<0 || posX>engine.levelEnd)
                return false;
            break;
        case 30:
        {
            // Type 30 ends in one of three ways: a type 34 blast at the ground, a type 1 blast
            // when above the top or when health has fallen below -1, or silent removal.
            int eBottom=posY+engine.sizes[(int)type][1];
            if(posY > engine.levelLengths[engine.levelGroup()])
            {
                engine.crates.addElement(new ActorSprite(engine, (byte)34,posX+engine.sizes[(int)type][0]/2,0,0,100));
                engine.playMusic(2, 1, true);
                return false;
            }
            // health<-1 is checked before health<=0. A countdown of one per tick reaches 0 and
            // takes the silent branch below, so only a drop past -1 in one step, such as from
            // damage, explodes here.
            if(eBottom < 0 || health<-1)
            {
                engine.crates.addElement(new ActorSprite(engine, (byte)1,posX+engine.sizes[(int)type][0]/2,posY+engine.sizes[(int)type][1]/2,0,100));
                engine.playMusic(2, 1, true);
                return false;
            }
            if(posX + engine.sizes[(int)type][0] < 0 || posX>engine.levelEnd || health<=0)
                return false;
        }
            break;
        case 36:
            // Type 36 is in screen coordinates, so it ends when its image has risen fully above
            // pixel row 0.
            if(posY+engine.images[engine.tileIndices[(int)type]].getHeight()<0)
                return false;
            break;
        case 28:
            // Destroyed: one 500-damage blast at the centre and four 100-damage blasts scattered
            // ±100 around it. They have start delays 0, 2, 4 and 6 ticks, passed as velX.
            if(health<=0)
            {
                engine.playMusic(2, 1, true);
                engine.crates.addElement(new ActorSprite(engine, (byte)1,posX+engine.sizes[(int)type][0]/2,posY+engine.sizes[(int)type][1]/2,0,500));
                for(int i=0;i<4;i++)
                    engine.crates.addElement(new ActorSprite(engine, (byte)1,posX-100+engine.randomInt(200),posY-100+engine.randomInt(200),i*2,100));
                return false;
            }
            // Reaching the ground gives the same burst, using a type 34 blast and scattering the
            // four blasts above the landing point.
            if(posY+engine.sizes[(int)type][1]>=engine.levelLengths[engine.levelGroup()])
            {
                engine.playMusic(2, 1, true);
                engine.crates.addElement(new ActorSprite(engine, (byte)34,posX+engine.sizes[(int)type][0]/2,posY+engine.sizes[(int)type][1]/2,0,500));
                for(int i=0;i<4;i++)
                    engine.crates.addElement(new ActorSprite(engine, (byte)1,posX-100+engine.randomInt(200),posY-engine.randomInt(150),i*2,100));
                return false;
            }
            break;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
            // Health at or below -1000 is the collected case: die applies the pickup's effect, a
            // sound plays, and a type 36 carrying this type in velX is left behind. It then falls
            // into the check below, which clears the flag and removes it.
            if(health<=-1000)
            {
                die();
                if(type==20)
                    engine.playMusic(2, 1, true);
                else
                    engine.playMusic(1, 1, true);
                engine.smokes.addElement(new ActorSprite(engine,(byte)36,posX,posY,(int)type,0));
            }
            // A pickup whose countdown in move reaches 0 is removed with no effect.
            if(health<=0)
            {
                engine.flagsOn[(int)type-14]=false;
                return false;
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Applies the effect of this actor's end: blasts, counters, score or, for pickups, the
     * upgrade. The result is always true. It does not remove the actor; stillActive does that.
     */
    public final boolean die()
    {
        switch(type)
        {
        // Large units raise largeHitsTarget and leave five 0-damage blasts with delays 0–8 plus
        // one type 5 at the centre.
        case 8:
        case 33:
            engine.playMusic(2, 1, true);
            engine.largeHitsTarget++;
            // randomInt over the box width and height spreads the blasts inside the dying actor.
            for(int i=0;i<5;i++) engine.crates.addElement(new ActorSprite(engine, (byte)1,posX+engine.randomInt(engine.sizes[(int)type][0]),
                        posY+engine.randomInt(engine.sizes[(int)type][1]),i*2, 0));
            engine.crates.addElement(new ActorSprite(engine, (byte)5,posX+engine.sizes[(int)type][0]/2,posY+engine.sizes[(int)type][1]/2, 1, 0));
            break;
        // Medium units: three blasts and a type 4 at the centre, counting in mediumHitsTarget.
        case 9:
            engine.playMusic(2, 1, true);
            engine.mediumHitsTarget++;
            for(int i=0;i<3;i++) engine.crates.addElement(new ActorSprite(engine, (byte)1,posX+engine.randomInt(engine.sizes[(int)type][0]),
                        posY+engine.randomInt(engine.sizes[(int)type][1]),i*2, 0));
            engine.crates.addElement(new ActorSprite(engine, (byte)4,posX+engine.sizes[(int)type][0]/2,posY+engine.sizes[(int)type][1]/2, 2, 0));
            break;
        case 3:
            engine.playMusic(2, 1, true);
            for(int i=0;i<7;i++) engine.crates.addElement(new ActorSprite(engine, (byte)1,posX+engine.randomInt(engine.sizes[(int)type][0]),
                        posY+engine.randomInt(engine.sizes[(int)type][1]),i*2, 100));
            break;
        // The type 34 blast is built at y 0, but its constructor moves it to 50 below the ground
        // line, so only x matters.
        case 7:
            engine.playMusic(2, 1, true);
            engine.crates.addElement(new ActorSprite(engine, (byte)34,posX+engine.sizes[(int)type][0]/2+1,0, 0, 0));
            break;
        case 0:
            engine.playMusic(2, 1, true);
            for(int i=0;i<3;i++) engine.crates.addElement(new ActorSprite(engine, (byte)1,posX+engine.randomInt(engine.sizes[(int)type][0]),
                        posY+engine.randomInt(engine.sizes[(int)type][1]),i*2, 100));
            break;
        // Small units spawn wave kind 0 at their centre and leave a type 29 at their corner.
        case 10:
        case 11:
        case 12:
            engine.smallHitsTarget++;
            engine.spawnWave(posX+engine.sizes[(int)type][0]/2,posY+engine.sizes[(int)type][1]/2,0);
            engine.crates.addElement(new ActorSprite(engine, (byte)29,posX,posY,1, 0));
            break;
        case 31:
            engine.smallHitsTarget++;
            engine.spawnWave(posX+engine.sizes[(int)type][0]/2,posY+engine.sizes[(int)type][1]/2,0);
            engine.crates.addElement(new ActorSprite(engine, (byte)35,posX,posY,1, 0));
            break;
        // Raises upgrades[7] to at most 9, and gives the player one bomb if below it.
        case 27: if(engine.upgrades[7]<9) engine.upgrades[7]++; if(engine.player.vars[7]<engine.upgrades[7]) engine.player.vars[7]++; break;
        case 26: engine.score+=engine.identity( 250); break;
        case 25: engine.score+=engine.identity( 500); break;
        case 24: engine.score+=engine.identity(1000); break;
        case 23: engine.player.health=engine.player.maxHealth; break;
        case 22: engine.upgrades[2]=240; break;
        // Type 20 clears the 1320-unit span starting at scrollOffset: ten visual blasts, then a
        // 100000 hit to each actor in view in five lists. Flying units get vars[0]=0, so their own
        // stillActive destroys them. The loops run from the end of each list.
        case 20: for(int i=0;i<10;i++)
                     engine.crates.addElement(new ActorSprite(engine, (byte)1, engine.scrollOffset+engine.randomInt(1320),
                                                      engine.randomInt(2080), i, 0)
                                                 );
                 // damage everything on screen
                 for(int i=engine.groundTargets.size()-1;i>=0;i--)
                 {
                     ActorSprite s=(ActorSprite) engine.groundTargets.elementAt(i);
                     if(s.posX+engine.sizes[(int)s.type][0]>=engine.scrollOffset
                     && s.posX<=engine.scrollOffset+1320)
                     {
                         s.takeDamage(100000,(byte)1);
                     }
                 }
                 for(int i=engine.missiles.size()-1;i>=0;i--)
                 {
                     ActorSprite s=(ActorSprite) engine.missiles.elementAt(i);
                     if(s.posX+engine.sizes[(int)s.type][0]>=engine.scrollOffset
                     && s.posX<=engine.scrollOffset+1320)
                     {
                         s.takeDamage(100000,(byte)1);
                     }
                 }
                 for(int i=engine.flyingEnemies.size()-1;i>=0;i--)
                 {
                     ActorSprite s=(ActorSprite) engine.flyingEnemies.elementAt(i);
                     if(s.posX+engine.sizes[(int)s.type][0]>=engine.scrollOffset
                     && s.posX<=engine.scrollOffset+1320)
                     {
                         // Flying units are marked rather than damaged; stillActive case 31 treats
                         // vars[0]==0 as destroyed.
                         s.vars[0]=0;
                     }
                 }
                 for(int i=engine.shells.size()-1;i>=0;i--)
                 {
                     ActorSprite s=(ActorSprite) engine.shells.elementAt(i);
                     if(s.posX+engine.sizes[(int)s.type][0]>=engine.scrollOffset
                     && s.posX<=engine.scrollOffset+1320)
                     {
                         s.takeDamage(100000,(byte)1);
                     }
                 }
                 for(int i=engine.bombers.size()-1;i>=0;i--)
                 {
                     ActorSprite s=(ActorSprite) engine.bombers.elementAt(i);
                     if(s.posX+engine.sizes[(int)s.type][0]>=engine.scrollOffset
                     && s.posX<=engine.scrollOffset+1320)
                     {
                         s.takeDamage(100000,(byte)1);
                     }
                 }
                 for(int i=engine.bunkers.size()-1;i>=0;i--)
                 {
                     ActorSprite s=(ActorSprite) engine.bunkers.elementAt(i);
                     if(s.posX+engine.sizes[(int)s.type][0]>=engine.scrollOffset
                     && s.posX<=engine.scrollOffset+1320)
                     {
                         s.takeDamage(100000,(byte)1);
                     }
                 }
                 break;
        // Each of these pickups raises its own upgrade level up to a cap. spawnDrop checks the
        // same caps and stops offering the pickup once it is reached.
        case 21: if(engine.upgrades[6]<4) engine.upgrades[6]++; break;
        // upgrades[1] and, in the type 22 case, upgrades[2] are set to a fixed count rather than
        // added to; collecting again just restarts the count.
        case 19: engine.upgrades[1]=160; break;
        // Movement adds velX*upgrades[4]/10, so -5 halves enemy speed.
        case 18: if(engine.upgrades[4]>-5) engine.upgrades[4]--; break;
        case 17: if(engine.upgrades[3]<5) engine.upgrades[3]++; break;
        case 16:
        {
                 // scatter falling bombs across the level
                 int dropX=engine.randomInt(1320);
                 int dropY=0;
                 // Bombs fall from randomInt(1320) to levelEnd, each next one randomInt(660)+660
                 // further right and 40 higher, so they reach the ground one after another.
                 for(;dropX<engine.levelEnd;dropX+=engine.randomInt(660)+660)
                 {
                     engine.parachutes.addElement(new ActorSprite(engine, (byte)28,dropX,
                                                      dropY-engine.sizes[28][1],10,0)
                                                 );
                     dropY-=40;
                 }
        }
                 break;
        // Beyond nine allies the pickup is worth 10000 points instead.
        case 15: if(engine.allyCount<9)
                 {
                     engine.allyCount++;
                     // The new ally starts three ally widths behind the last one in the list. With
                     // the last at 500 and a width of 100 that gives 200, clamped to -100 so it
                     // walks in from off the left edge.
                     int newX=((ActorSprite) engine.allies.lastElement()).posX-engine.sizes[3][0]*3;
                     if(newX>-engine.sizes[3][0])
                         newX=-engine.sizes[3][0];
                     engine.allies.addElement(new ActorSprite(engine, (byte)3,newX,
                                                      0,20,0)
                                                 );
                 }
                 else
                 {
                     engine.score+=10000;
                 }
                 break;
        // upgrades[0] set to 1 stops spawnDrop from offering this pickup again.
        case 14: engine.upgrades[0]=1; break;
        default: break;
        }
        return true;
    }

    /**
     * Adds score by type, then may drop one pickup at the actor's position, clamped into the
     * level. power weights both the drop chance and the pick.
     */
    public void spawnDrop()
    {
        // choice is drawn once over totalLength; origin accumulates the segment lengths walked in
        // the chain below.
        int choice=engine.randomInt(engine.totalLength); int origin=0;

        int power;
        switch(type)
        {
        // Type 7 only adds score and never drops.
        case 7: engine.score+=engine.identity(10); return;
        case 33:
        case 8: engine.score+=engine.identity(100); power=4; break;
        case 9: engine.score+=engine.identity(30); power=2; break;
        case 10:
        case 11:
        case 12:
        case 31: engine.score+=engine.identity(5); power=1; break;
        default: return;
        }
        // The drop is clamped so a pickup box (sizes[14]) fits inside the world: x in
        // 0..levelEnd-width, bottom no lower than the ground.
        int dropY=engine.levelLengths[engine.levelGroup()]-engine.sizes[14][1]; int dropX=engine.levelEnd-engine.sizes[14][0];
        if(posY<=dropY) dropY=posY;
        if(posX<=dropX) dropX=posX;
        if(dropX<0) dropX=0;
        // Drop chance is 20*power against randomInt(100). With power 4, any draw below 80 drops,
        // and with power 1 only draws below 20 do.
        if(engine.randomInt(100)<20*power)
        {
            // Type 14 gets a first 33 in 100 roll while upgrades[0] is not positive. After that,
            // choice is compared with running sums of segmentLengths times power; if
            // segmentLengths[0] were 10 and power 2, draws below 20 give type 15. A kind whose
            // flag is set or whose cap is reached is skipped, and its share falls to later kinds.
            // segmentLengths[12] is tested before [9], and type 26 takes whatever is left.
            if(engine.upgrades[0]<=0 && engine.randomInt(100)<33 && !engine.flagsOn[14-14])
                engine.decoys.addElement(new ActorSprite(engine, (byte)14,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[0])*power && !engine.flagsOn[15-14])
                engine.decoys.addElement(new ActorSprite(engine, (byte)15,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[1])*power)
                engine.decoys.addElement(new ActorSprite(engine, (byte)16,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[2])*power && !engine.flagsOn[17-14] && engine.upgrades[3]<5)
                engine.decoys.addElement(new ActorSprite(engine, (byte)17,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[3])*power && !engine.flagsOn[18-14] && engine.upgrades[4]>-5)
                engine.decoys.addElement(new ActorSprite(engine, (byte)18,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[4])*power && !engine.flagsOn[19-14])
                engine.decoys.addElement(new ActorSprite(engine, (byte)19,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[5])*power)
                engine.decoys.addElement(new ActorSprite(engine, (byte)20,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[6])*power && !engine.flagsOn[21-14] && engine.upgrades[6]<4)
                engine.decoys.addElement(new ActorSprite(engine, (byte)21,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[7])*power && !engine.flagsOn[22-14])
                engine.decoys.addElement(new ActorSprite(engine, (byte)22,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[8])*power)
                engine.decoys.addElement(new ActorSprite(engine, (byte)23,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[12])*power && !engine.flagsOn[27-14] && engine.upgrades[7]<9)
                engine.decoys.addElement(new ActorSprite(engine, (byte)27,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[9])*power && !engine.flagsOn[24-14])
                engine.decoys.addElement(new ActorSprite(engine, (byte)24,dropX,dropY,0,0));
            else if(choice<(origin+=engine.segmentLengths[10])*power)
                engine.decoys.addElement(new ActorSprite(engine, (byte)25,dropX,dropY,0,0));
            else
                engine.decoys.addElement(new ActorSprite(engine, (byte)26,dropX,dropY,0,0));
        }
    }

    /**
     * One tick of per-type motion and animation. Several branches change type, reposition to the
     * ground for the new size, or append new actors to engine lists.
     */
    public final void move()
    {
        switch(type)
        {
        default: break;
        // The delay counts down first. Only then does the strip advance, and stillActive ends the
        // actor once the frame index passes the strip.
        case 1:
            // velX holds the start delay
            if(velX>0)
            {
                velX--;
                break;
            }
            frameTick++;
            if(frameTick>=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                frameTick=0;
                frame++;
            }
            break;
        case 4:
            frameTick++;
            if(frameTick>=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                frameTick=0;
                frame++;
            }
            // Type 4 moves down and left at a fixed 26 by 30 units per tick while animating.
            posX-=26;
            posY+=30;
            break;
        case 5:
        case 34:
        case 35:
        case 29:
            frameTick++;
            if(frameTick>=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                frameTick=0;
                frame++;
            }
            break;
        // The strip loops. Once frameTick reaches the frame's tick count, the next call advances
        // instead of counting.
        case 8:
            if(frameTick>engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]-1)
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length)
                    frame=0;
                frameTick=0;
            }
            else
            {
                frameTick++;
            }
            // Worked: velX -10 with upgrades[4] at -5 gives -10+5 = -5 per tick.
            posX+=velX+velX*engine.upgrades[4]/10;
            // Every 33 ticks (vars[0] counts 32 down to 0), and only when fully left of levelEnd,
            // it switches to type 33, hits below for 300 and shifts 60 left. Type 33 moves back 60
            // when its strip ends.
            if(vars[0]>0)
            {
                vars[0]--;
            }
            else
            {
                vars[0]=32;
                if(posX+engine.sizes[(int)type][0]<=engine.levelEnd)
                {
                    type=33;
                    attackBelow(300);
                    frame=0; frameTick=0;
                    posX-=60;
                }
            }
            break;
        // Type 10 rolls at each timer expiry. Draws above 990 of randomInt(1001) switch to type 12
        // and draws from 951 to 990 to type 11 at half speed. On a switch the rest of this tick is
        // skipped.
        case 10:
            timer--;
            if(timer<0)
            {
                int r=engine.randomInt(1001);
                timer=24+engine.randomInt(24);
                if(r>990)
                {
                    type = 12; timer=0;
                    posY=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1];
                    frame=0; break;
                }
                else if(r>950)
                {
                    velX=-speed/2; type = 11;
                    posY=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1];
                    frame=0; break;
                }
            }
            if(frameTick>engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]-1)
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length)
                    frame=0;
                frameTick=0;
            }
            else
            {
                frameTick++;
            }
            posX+=velX+velX*engine.upgrades[4]/10;
            // Every fifth tick (vars[0] 4 down to 0), while fully left of levelEnd, it hits below
            // for 5 and spawns wave kind 3 at mid-height.
            if(vars[0]>0)
            {
                vars[0]--;
            }
            else
            {
                vars[0]=4;
                if(posX+engine.sizes[(int)type][0]<=engine.levelEnd)
                {
                    attackBelow(5);
                    engine.spawnWave(posX,posY+engine.sizes[(int)type][1]/2,3);
                }
            }
            break;
        // Like type 10, but the timer fires at zero rather than below it. Draws above 960 go to
        // type 12 and draws from 951 to 960 back to type 10 at full speed.
        case 11:
            timer--;
            if(timer<=0)
            {
                int r=engine.randomInt(1001);
                timer=24+engine.randomInt(24);
                if(r>960)
                {
                    type = 12; posY=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1];
                    frame=0; timer=0; break;
                }
                else if(r>950)
                {
                    velX=-speed; type = 10;
                    posY=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1];
                    frame=0; break;
                }
            }
            if(frameTick>engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]-1)
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length)
                    frame=0;
                frameTick=0;
            }
            else
            {
                frameTick++;
            }
            posX+=velX+velX*engine.upgrades[4]/10;
            if(vars[0]>0)
            {
                vars[0]--;
            }
            else
            {
                vars[0]=4;
                if(posX+engine.sizes[(int)type][0]<=engine.levelEnd)
                {
                    attackBelow(5);
                    engine.spawnWave(posX,posY+engine.sizes[(int)type][1]/2,3);
                }
            }
            break;
        // timer counts completed frames; after three it launches a type 7 at posX and returns to
        // type 10 at full speed on the ground line.
        case 12:
            // This check comes first, so the launch happens on the tick after the third frame
            // completes.
            if(timer>=3)
            {
                engine.missiles.addElement(new ActorSprite(engine, (byte)7, posX, 0, 0, 0));
                velX=-speed;
                type = 10;
                posY=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1];
                frame=0;
            }
            else if(frameTick>engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length)
                    frame=0;
                frameTick=0; timer++;
            }
            else
            {
                frameTick++;
            }
            break;
        case 33:
            if(frameTick>engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]-1)
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length)
                { frame=0; type=8; posX+=60; }
                frameTick=0;
            }
            else
            {
                frameTick++;
            }
            posX+=velX+velX*engine.upgrades[4]/10;
            break;
        case 30:
            // Ages maxHealth and spends health, which stillActive treats as lifetime. The random
            // term adds jitter of randomInt(5)-3 on each axis.
            maxHealth++;
            // Speed is scaled by upgrades[3], the level that the type 17 pickup raises. velX 100
            // at level 5 gives 150 plus jitter.
            posX+=velX+velX*engine.upgrades[3]/10+engine.randomInt(5)-3;
            posY+=velY+velY*engine.upgrades[3]/10+engine.randomInt(5)-3;
            health--;
            frameTick++;
            if(frameTick>=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                frame++;
                // Only the first half of the strip is cycled here; paint adds the second half when
                // moving right.
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length/2)
                    frame=0;
                frameTick=0;
            }
            break;
        // Allies walk with the same upgrades[3] boost and loop within one third of the strip;
        // paint chooses which third.
        case 3:
            posX+=velX+velX*engine.upgrades[3]/10;
            frameTick++;
            if(frameTick>=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length/3)
                    frame=0;
                frameTick=0;
            }
            break;
        // Like type 30 but unscaled by upgrades.
        case 6:
            maxHealth++;
            posX+=velX+engine.randomInt(5)-3;
            posY+=velY+engine.randomInt(5)-3;
            health--;
            frameTick++;
            if(frameTick>=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length/2)
                    frame=0;
                frameTick=0;
            }
            break;
        // At each timer expiry, new random speeds and a new heading up or down are chosen.
        // frameTick is set to the frame's count so the frame logic below advances on this same
        // tick.
        case 9:
            timer--;
            if(timer<1)
            {
                speed=engine.randomInt(20)+10;
                bounceSpeed=engine.randomInt(20)+10;
                velX=-speed;
                velY=(engine.randomInt(2)>0? bounceSpeed: -bounceSpeed);
                timer=6+engine.randomInt(16);
                frame=0;
                frameTick=(byte)engine.tileCounts[engine.tileIndices[(int)type]][(int)frame];
            }
            frameTick++;
            if(frameTick>=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame])
            {
                // With bounceSpeed at 10 or more, frames run 0,1,2,3,4, then swing between 3 and 4
                // until the timer resets frame to 0. Below that speed they count down and wrap to
                // 6.
                if(bounceSpeed<10 && bounceSpeed>-10)
                {
                    if(frame==5 || frame==0)
                        frame=6;
                    else
                        frame--;
                }
                else
                {
                    if(frame>4)
                        frame=0;
                    else if(frame>3)
                        frame=3;
                    else
                        frame++;
                }
                frameTick=0;
            }
            posX+=velX+velX*engine.upgrades[4]/10;
            posY+=velY+velY*engine.upgrades[4]/10;
            // Bounces between y 100 and the ground line minus one ally height, so it stays above
            // walking allies.
            if(posY<100)
                velY=bounceSpeed;
            if(posY+engine.sizes[(int)type][1]>engine.levelLengths[engine.levelGroup()]-engine.sizes[3][1])
                velY=-bounceSpeed;
            if(vars[0]>0)
            {
                vars[0]--;
            }
            else
            {
                vars[0]=8;
                // Shell gap is 8 ticks, and with a random half chance up to randomInt(32) more.
                // Each shell is thrown 50 further left than this unit's velX and falls at 30.
                if(engine.randomInt(100)>=50)
                    vars[0]+=engine.randomInt(32);
                engine.shells.addElement(new ActorSprite(engine, (byte)13,posX,posY+engine.sizes[(int)type][1],velX-50,30));
            }
            break;
        case 13:
            maxHealth++;
            posX+=velX+velX*engine.upgrades[4]/10;
            posY+=velY+velY*engine.upgrades[4]/10;
            health--;
            if(frameTick>engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]-1)
            {
                frame++;
                if(frame>=engine.tileCounts[engine.tileIndices[(int)type]].length)
                    frame=0;
                frameTick=0;
            }
            else
                frameTick++;
            break;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
            // Health is the pickup's remaining lifetime; paint starts blinking it below 64.
            health--;
            // While vars[0] is 0 or more, the pickup bobs: vars[0] cycles 1..15 and 0, lifting it
            // by height*v/12 while v is below 8 and by height*(15-v)/12 after. With a height of
            // 120 and v 6, it is 60 above the ground.
            if(vars[0]>=0)
            {
                vars[0]++;
                if(vars[0]>=16)
                {
                    vars[0]=0;
                }
                if(vars[0]<8)
                {
                    posY=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1]-
                    engine.sizes[(int)type][1]*vars[0]/12;
                }
                else
                {
                    posY=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1]-
                    engine.sizes[(int)type][1]*(15-vars[0])/12;
                }
            }
            else
            {
                // Falling state: drops 20 per tick until its bottom reaches the ground line, then
                // starts bobbing.
                if(posY+engine.sizes[(int)type][1]<engine.levelLengths[engine.levelGroup()])
                    posY+=20;
                else
                    vars[0]=0;
            }
            // Ping-pong over frames 0..3, stepping every third tick and reversing at the ends.
            if(frameTick>1)
            {
                if(frame>=3)
                    value=-1;
                else
                    if(frame<=0)
                        value=1;
                frame+=value;
                frameTick=0;
            }
            else
                frameTick++;
            break;
        case 31:
            if(frameTick>1)
            {
                if(frame>=2)
                    value=-1;
                else
                    if(frame<=0)
                        value=1;
                frame+=value;
                frameTick=0;
            }
            else
                frameTick++;
            posX+=speed+speed*engine.upgrades[4]/10;
            posY+=bounceSpeed;
            // State 1 shows the last tile and doubles the fall, losing 10 health a tick.
            if(vars[0]==1)
            {
                frame=(byte)(engine.tileCounts[engine.tileIndices[(int)type]].length-1);
                health-=10;
                posY+=bounceSpeed;
            }
            break;
        case 36:
            // Screen-space drift for the type 36 effect, 12 pixels up and 2 left per tick.
            posY-=12; posX-=2;
            if(frameTick>1)
            {
                if(frame>=3)
                    value=-1;
                else
                    if(frame<=0)
                        value=1;
                frame+=value;
                frameTick=0;
            }
            else
                frameTick++;
            break;
        // Falls 40 and drifts 10 right per tick until its bottom reaches the ground; stillActive
        // then blows it up.
        case 28:
            if(posY+engine.sizes[(int)type][1]<engine.levelLengths[engine.levelGroup()])
            {
                posY+=40;
                posX+=10;
            }
            break;
        case 0:
        {
            // Vertical speed is recomputed from input every tick, so the player stops vertically
            // as soon as no key is held.
            velY=0;
            int maxVel=vars[3];
            int levelHeight=vars[4];
            ActorSprite other=null, next=null;
            // States 40 and 36 triple horizontal or vertical speed and skip the death handling
            // below.
            if(engine.state==40) maxVel*=3; else
            if(engine.state==36) levelHeight*=3; else
            if(health<=0)
            {
                // vars[9] counts ticks since death; die runs only on the first one, and input is
                // cleared each tick so the code below can steer.
                if(vars[9]==0)
                    die();
                engine.resetInput();
                maxVel*=3;
                // After 12 ticks it picks a target ally. Scanning from the first, it keeps the
                // last ally in an unbroken run that lie right of the player, then takes the first
                // one at or left of it instead if that one is closer.
                if(vars[9]>=12)
                {
                    // steer towards the nearest ally
                    if(engine.allies.size()>0)
                    {
                        other=(ActorSprite) engine.allies.elementAt(0);
                        if(engine.allies.size()>1 && other.posX>posX)
                        {
                            for(int i=1;i<engine.allies.size();i++)
                            {
                                next=(ActorSprite) engine.allies.elementAt(i);
                                if(next.posX<=posX)
                                    break;
                                other=next;
                            }
                            if(posX-other.posX<next.posX-posX)
                                other=next;
                        }
                        // Steers by faking input; actionPressed moves left and rightPressed right.
                        // Within 1000 units the tripled speed drops back to normal.
                        if(posX<other.posX)
                        {
                            if(other.posX-posX<1000)
                                maxVel/=3;
                            engine.rightPressed=true;
                        }
                        else
                        {
                            if(posX-other.posX<1000)
                                maxVel/=3;
                            engine.actionPressed=true;
                        }
                        // Revival happens when the player's box lies inside an ally to its left,
                        // or when the player is at x 0 with the ally further left. The ally is
                        // spent with health -1, and the player is restored to full health.
                        if((other.posX<posX && other.posX+engine.sizes[(int)other.type][0]
                            >posX+engine.sizes[(int)type][0]) || (posX<=0 && other.posX<posX))
                        {
                            vars[9]=0;
                            other.health=-1; health=maxHealth;
                            velX=0;
                            engine.resetInput();
                        }
                    }
                }
                else
                {
                    // The first 12 ticks after death only brake, by maxVel/20 per tick towards
                    // zero.
                    vars[9]++;
                    if(velX>=0)
                    {
                        velX-=maxVel/20;
                        if(velX<0) velX=0;
                    }
                    else
                    {
                        velX+=maxVel/20;
                        if(velX>0) velX=0;
                    }
                }
            }
            // downPressed gives a negative step and upPressed a positive one; upPressed is tested
            // second, so it wins when both are held.
            if(engine.downPressed==true)
            {
                velY=-levelHeight;
            }
            if(engine.upPressed==true)
            {
                velY=levelHeight;
            }
            // actionPressed wins over rightPressed. With maxVel 60 the push is 6 per tick.
            if(engine.actionPressed==true)
            {
                velX-=maxVel/10;
            }
            else if(engine.rightPressed==true)
            {
                velX+=maxVel/10;
            }
            else
            {
                // No horizontal input brakes by maxVel/20 without overshooting zero. With maxVel
                // 60, velX 10 becomes 7, then 4, 1 and 0.
                if(velX>=0)
                {
                    velX-=maxVel/20;
                    if(velX<0) velX=0;
                }
                else
                {
                    velX+=maxVel/20;
                    if(velX>0) velX=0;
                }
            }

            if(velX>maxVel) velX=maxVel;
            if(velX<-maxVel) velX=-maxVel;

            posX+=velX; posY+=velY;

            // Only state 6 stops the player at the top edge and, further down, at the right end of
            // the level.
            if(engine.state==6 && posY<0) posY=0;
            // Sinking below the ground line clamps the player to it, costs scaleBy20(50) damage
            // through attackPlayer and spawns three wave kind 1 effects along its bottom edge.
            int maxLen=engine.levelLengths[engine.levelGroup()]-engine.sizes[(int)type][1];
            if(posY>maxLen)
            {
                posY=maxLen;
                attackPlayer(engine.scaleBy20(50), (byte)0);
                for(int i=0;i<3;i++)
                engine.spawnWave(posX+engine.randomInt(engine.sizes[(int)type][0]-3), posY+engine.sizes[(int)type][1],1);
            }

            if(posX<0)
            {
                velX=0;
                posX=0;
            }
            if(engine.state==6)
            {
                maxLen=engine.levelEnd-engine.sizes[(int)type][0];
                if(posX>maxLen)
                {
                    velX=0;
                    posX=maxLen;
                }
            }

            // A set quitRequested flips the facing in vars[2] and is consumed.
            if(engine.quitRequested)
            {
            vars[2]=-vars[2];
            engine.quitRequested=false;
            }
            // vars[1] steps through the current frame by the facing. Running out of a frame moves
            // to the previous or next frame, so turning animates through the frames between the
            // two facings.
            vars[1]+=vars[2];
            boolean update=false;
            if(vars[1]<0)
            {
                update=true;
                frame--;
            }
            else
            if(vars[1]>engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]-1)
            {
                update=true;
                frame++;
            }
            // Frames stay in 0..10, then facing right keeps frame at 3 or more and facing left at
            // 7 or less.
            if(frame<0)
            {
                frame=2;
            }
            else if(frame>10)
            {
                frame=8;
            }
            if(vars[2]>0) {
                if(frame<3)
                {
                    frame=3;
                    update=true;
                }
            } else {
                if(frame>7)
                {
                    frame=7;
                    update=true;
                }
            }
            // After a frame change, vars[1] restarts at 0 facing right, or at the frame's last
            // tick facing left.
            if(update)
            {
                if(vars[2]>0)
                    vars[1]=0;
                else
                    vars[1]=engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]-1;
            }
            // baseFrame maps frames 2..8 to 0..6 and measures how far the turn has progressed;
            // frames outside are clamped first.
            int baseFrame=frame;
            if(baseFrame>8) baseFrame=8;
            baseFrame-=2;
            if(baseFrame<0) baseFrame=0;
            // The camera leads the facing. With W = 1320 minus player width, say 1200, baseFrame 6
            // and velX 0 give scrollOffset posX-300, so the player sits 300 from the left.
            // baseFrame 0 gives posX-900. Full speed right adds 300 more lead, and the vars[1]
            // term eases between frames.
            if(health<=0 && vars[9]>=12)
            engine.scrollOffset=posX-(1320-engine.sizes[(int)type][0])/4
                -(1320-engine.sizes[(int)type][0])*(6-baseFrame)/6/2;
            else if(engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]!=0)
            engine.scrollOffset=posX-(1320-engine.sizes[(int)type][0])/4
                -(1320-engine.sizes[(int)type][0])*(6-baseFrame)/6/2
                +(1320-engine.sizes[(int)type][0])*vars[1]/6/engine.tileCounts[engine.tileIndices[(int)type]][(int)frame]/2
                +(1320-engine.sizes[(int)type][0])*velX/maxVel/4;
            else
            engine.scrollOffset=posX-(1320-engine.sizes[(int)type][0])/4
                -(1320-engine.sizes[(int)type][0])*(6-baseFrame)/6/2
                +(1320-engine.sizes[(int)type][0])*velX/maxVel/4;
            // The view is clamped to 0..levelEnd-1320, which matches the span paint draws.
            if(engine.scrollOffset<0)
                engine.scrollOffset=0;
            maxLen=engine.levelEnd-1320;
            if(engine.scrollOffset>maxLen)
                engine.scrollOffset=maxLen;
            // vars[6] cycles 8..0. Each tick with vars[6] below upgrades[6] emits one type 6,
            // so a level of 2 gives 2 shots per 9 ticks.
            vars[6]--;
            if(vars[6]<0)
            {
                vars[6]=8;
            }
            // vars[8] counts down 480 ticks. Each time it goes negative, one bomb in vars[7] is
            // restored, up to upgrades[7].
            if(vars[8]<0) {
                vars[8]=480;
                if(vars[7]<engine.upgrades[7])
                    vars[7]++;
            } else {
                vars[8]--;
            }
            // Firing needs the player alive, fully turned (frame below 4 facing left or above 6
            // facing right) and state 6.
            if(health>0)
            {
                // Without braces, this condition guards the whole state 6 block that follows,
                // bombs included.
                if(frame<4 && vars[2]<0 || frame>6 && vars[2]>0)
                if(engine.state==6)
                {
                // vars[6] cycles 8..0, and a shot leaves on each tick it is below upgrades[6].
                // Shots start 20 in from the front edge and fly at ±125 with a fall of 63.
                if(vars[6]<engine.upgrades[6])
                engine.parachutes.addElement(new ActorSprite(engine, (byte)6,
                                          posX+(vars[2]>0?(engine.sizes[(int)type][0]-20):20)
                                          -engine.sizes[6][0]/2,
                                          posY+engine.sizes[(int)type][1]-engine.sizes[6][0]/2,
                                          vars[2]>0?125:-125,63)
                );
                // fireHeld is cleared whether or not a bomb remains, so each press drops at most
                // one bomb.
                if(engine.fireHeld)
                {
                    engine.fireHeld = false;
                    if(vars[7]>0)
                    {
                        vars[7]--;
                        if(vars[2]>0)
                            engine.parachutes.addElement(new ActorSprite(engine, (byte)30,
                                                        posX+engine.sizes[(int)type][0]-100,
                                                        posY+engine.sizes[(int)type][1],100,100)
                                                );
                        else
                            engine.parachutes.addElement(new ActorSprite(engine, (byte)30,
                                                        posX-engine.sizes[30][0]+100,
                                                        posY+engine.sizes[(int)type][1],-100,100)
                                                );
                    }
                }
                }
            }
        }
            break;
        }
    }

    /**
     * Hits one target under this actor's left edge. A qualifying player is preferred over an ally;
     * then it adds a hit effect at the target.
     */
    public final void attackBelow(int damage)
    {
        ActorSprite p=null;
        int borderBottom=posY+engine.sizes[(int)type][1];
        // Allies are searched only within 1320 units behind posX.
        int borderLeft=posX-1320;
        // nearest ally behind this actor
        for(byte i=0;i<engine.allies.size();i++)
        {
            ActorSprite a=(ActorSprite) engine.allies.elementAt(i);
            if(a.posX>borderLeft && a.posX<=posX)
            {
                p=a;
                // Each ally taken raises borderLeft to its right edge, capped at posX. A later
                // ally then counts only if it starts past that edge.
                borderLeft=a.posX+engine.sizes[(int)a.type][0];
                if(posX<borderLeft)
                    borderLeft=posX;
            }
        }
        // A negative border drops the ally choice; this includes the case where none was found and
        // the search window began left of 0.
        if(borderLeft<0) p=null;
        ActorSprite a=engine.player;
        // The player qualifies when alive, vertically overlapping this box and with its left edge
        // in the same window.
        if(a.health>0)
        if(a.posY<borderBottom && a.posY+engine.sizes[(int)a.type][1]>posY)
        if(a.posX>borderLeft && a.posX<=posX)
        {
            p=a;
        }
        if(p!=null)
        {
            // Allies take attack type 1. The player goes through attackPlayer, which applies
            // upgrades[12] and upgrades[2].
            if(p.type!=0)
                p.takeDamage(damage, (byte)1);
            else
                p.attackPlayer(damage, (byte)1);
            // Types 10, 11 and 12 spawn wave kind 1 in the target's right half. Others add a
            // 0-damage blast at the target's bottom, on its left edge when velX is positive and on
            // its right edge otherwise.
            if(type==10||type==11||type==12)
                engine.spawnWave(p.posX+engine.sizes[(int)p.type][0]/2+engine.randomInt(engine.sizes[(int)p.type][0]/2),
                                 p.posY+engine.sizes[(int)type][1]/4+engine.randomInt(engine.sizes[(int)type][1]/2),1);
            else
                engine.crates.addElement(new ActorSprite(engine, (byte)1,p.posX+(velX>0?0:engine.sizes[(int)p.type][0])-
                                         engine.sizes[4][0]/2,
                                         p.posY+engine.sizes[(int)p.type][1],0,0)
                );
        }
    }

    /**
     * Hits every actor in the six enemy lists whose box overlaps this one. Flying units are marked
     * for destruction instead of damaged.
     */
    public final void damageArea(int damage)
    {
        // Zero or negative damage does nothing, which is why blasts built with velY 0 are only
        // visual.
        if(damage<=0) return;
        // enemy: groundTargets
        for(byte i=0;i<engine.groundTargets.size();i++)
        {
            ActorSprite a=(ActorSprite) engine.groundTargets.elementAt(i);
            if(overlaps(a))
            {
                a.takeDamage(damage, (byte)1);
            }
        }
        // enemy: missiles
        for(byte i=0;i<engine.missiles.size();i++)
        {
            ActorSprite a=(ActorSprite) engine.missiles.elementAt(i);
            if(overlaps(a))
            {
                a.takeDamage(damage, (byte)1);
            }
        }
        // enemy: flying enemies
        for(byte i=0;i<engine.flyingEnemies.size();i++)
        {
            ActorSprite a=(ActorSprite) engine.flyingEnemies.elementAt(i);
            if(overlaps(a))
            {
                // vars[0]=0 is the destroyed state that stillActive case 31 acts on.
                a.vars[0]=0;
            }
        }
        // enemy: shells
        for(byte i=0;i<engine.shells.size();i++)
        {
            ActorSprite a=(ActorSprite) engine.shells.elementAt(i);
            if(overlaps(a))
            {
                a.takeDamage(damage, (byte)1);
            }
        }
        // enemy: bombers
        for(byte i=0;i<engine.bombers.size();i++)
        {
            ActorSprite a=(ActorSprite) engine.bombers.elementAt(i);
            if(overlaps(a))
            {
                a.takeDamage(damage, (byte)1);
            }
        }
        // enemy: bunkers
        for(byte i=0;i<engine.bunkers.size();i++)
        {
            ActorSprite a=(ActorSprite) engine.bunkers.elementAt(i);
            if(overlaps(a))
            {
                a.takeDamage(damage, (byte)1);
            }
        }
    }

    /**
     * The per-frame update is only movement; removal is decided separately by stillActive.
     */
    public final void tick()
    {
        move();
    }

    /**
     * Draws one tile of the actor's strip at its screen position, clipped to one tile width.
     */
    public final void paint(Graphics g)
    {
        // Skipped when dead (except types 31 and 36) or fully outside the 1320-unit span from
        // scrollOffset. Type 36 is in screen coordinates and is always drawn.
        if(type!=36 && (health<=0 && type!=31 || posX>engine.scrollOffset+1320 || posX+engine.sizes[(int)type][0]<engine.scrollOffset))
            return;
        byte offset=engine.tileIndices[(int)type];
        int firstTile=0; // first frame of the strip to draw from
        switch(type)
        {
        case 1:
            if(velX>0) return; // still waiting to start
            break;
        // Damage tiles: below a third of maxHealth it uses the last third of the strip, and below
        // two thirds the middle third.
        case 3:
            if(health<maxHealth/3)
            firstTile=(engine.tileCounts[offset].length/3)*2;
            else if(health<maxHealth*2/3)
            firstTile=(engine.tileCounts[offset].length/3);
            break;
        case 30: case 6:
            // Moving right selects the second half of the strip; move only cycles the first half.
            if(velX>0) firstTile=(engine.tileCounts[offset].length/2);
            break;
        case 31:
            {
                int gx,gy;
                gx=0+(posX-engine.scrollOffset)/10;
                gy=38+posY/10+engine.scrollY;
                // Type 31 draws from image slot 22 instead of its own tileIndices entry.
                offset=22;
                engine.setClipRect(g,gx,gy,engine.images[offset].getWidth()/engine.tileCounts[offset].length,engine.images[offset].getHeight());
                g.drawImage(engine.images[offset],gx-engine.images[offset].getWidth()/engine.tileCounts[offset].length*(frame+firstTile),gy,Graphics.LEFT | Graphics.TOP);
            }
            return;
        case 36:
            {
                // velX holds the pickup type that left this
                int itemOffset=(velX-14)*4;
                // Each pickup owns 4 tiles, so type 17 uses tiles 12..15, matching firstTile for
                // live pickups.
                engine.setClipRect(g,posX,posY,engine.images[offset].getWidth()/engine.tileCounts[offset].length,engine.images[offset].getHeight());
                g.drawImage(engine.images[offset],posX-engine.images[offset].getWidth()/engine.tileCounts[offset].length*(frame+itemOffset),posY,Graphics.LEFT | Graphics.TOP);
            }
            return;
        default:
            if(type>=14 && type<=27)
            {
                // blink before vanishing
                if(health<64 && health%(health/10+1)==0)
                return;
                // Each pickup owns four tiles. Type 17 starts at tile 12, and frame 0..3 from move
                // picks within them.
                firstTile=(type-14)*4;
            }
            break;
        }
        int gx,gy;
        // World to screen: a tenth of the offset from scrollOffset, plus 38 and scrollY
        // vertically.
        gx=0+(posX-engine.scrollOffset)/10;
        gy=38+posY/10+engine.scrollY;
        // Tile width is image width divided by the strip's tile count. A 400-wide image with 8
        // tiles gives 50.
        engine.setClipRect(g,gx,gy,engine.images[offset].getWidth()/engine.tileCounts[offset].length,engine.images[offset].getHeight());
        // The image is shifted left by (frame+firstTile) tiles so the clip shows that tile. Frame
        // 2 with firstTile 4 draws at gx-300.
        g.drawImage(engine.images[offset],gx-engine.images[offset].getWidth()/engine.tileCounts[offset].length*(frame+firstTile),gy,Graphics.LEFT | Graphics.TOP);
    }

}
