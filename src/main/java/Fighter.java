/*
 * Drives one combatant per frame: update first picks the animation track for the current state,
 * then runs the hero or monster path. When the state's animation ends, the fighter marks itself
 * finished. It then damages target or every entry in targets, according to the panel's
 * singleTarget flag, and clears them so the damage lands once. It advances the battle when the
 * panel's actionCounter reaches actionDelay. draw paints the sprite over a frame image with any
 * cast, buff, hit or skill overlay, dropping each overlay when its animation ends, and
 * refreshState and tick reset the pose from remaining hp.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One combatant in a battle. A negative slot runs updateHero each frame, and a non-negative slot
 * runs updateMonster. Both paths apply damage once the action finishes and then hand control back to
 * the current BattleScene.
 */
public final class Fighter {
   public byte kind;
   public int maxMp;
   public String name;
   public int maxHp;
   public int attack;
   public int mp;
   public int power;
   public int defense;
   /**
    * tick raises gauge by 10 and caps it at maxGauge.
    */
   public int gauge;
   public int maxGauge;
   public boolean critical;
   public BinAnimation animation;
   public BinAnimation effect;
   public BinAnimation hitEffect;
   public BinAnimation buffEffect;
   public BinAnimation skillEffect;
   /**
    * Set when the state 3 animation ends, or for a monster state 1. While it is true, each update
    * applies damage and compares actionCounter with actionDelay.
    */
   public boolean finished = false;
   public int hitCount;
   /**
    * Horizontal gap left of a single target when a casting monster is drawn beside it.
    */
   public int offsetX = 70;
   public Fighter target;
   public Fighter[] targets;
   public int state;
   public int level;
   public boolean casting;
   public int hp;
   public int targetX;
   public int targetY;
   public int drawX;
   public int drawY;
   /**
    * Negative for heroes, zero or above for monsters; update, draw and refreshState all branch on
    * its sign.
    */
   public int slot;
   public int lastMagic = -1;
   /**
    * Set by attackAndKill when a defender reaches 0 hp; updateMonster clears it once actionCounter
    * has reached actionDelay.
    */
   public boolean pendingRemove;
   public int magicId;
   /**
    * Counts draws while a hero is in state 2: the sprite stays in place while the count is below 5
    * and then moves 15 pixels right. The final branch of draw resets it.
    */
   public byte idleTicks;

   /**
    * updateAnimation runs first so that the isFrameDone checks below see this frame's progress.
    */
   public final void update() {
      this.updateAnimation();
      if (this.slot < 0) {
         this.updateHero();
         
      } else {
         this.updateMonster();
         
      }
   }

   private void updateHero() {
      // Acts only when both this fighter's state track and any panel magicEffect have finished
      // playing.
      if (this.animation.isFrameDone(this.state) && (GameCanvas.instance.currentPanel.magicEffect == null || GameCanvas.instance.currentPanel.magicEffect != null && GameCanvas.instance.currentPanel.magicEffect.isFrameDone(0))) {
         if (this.state == 3) {
            if (!this.finished) {
               this.finished = true;
            }
         } else if (this.state == 1 || this.state == 9 || this.state == 10) {
            
            // States 1, 9 and 10 hand off to state 7, bring a target in state 2 back to 0, and let
            // the panel's beginHeroAttack continue the sequence.
            this.state = 7;
            if (this.target.state == 2) {
               this.target.state = 0;
            }

            GameCanvas.instance.currentPanel.beginHeroAttack();
         } else if (this.state == 2) {
            this.refreshState();
         } else if (this.state == 4) {
            
            // A finished state 4 moves on to 5, which refreshState also uses for 0 hp.
            this.state = 5;
         } else if (this.state == 11) {
            
            this.refreshState();
         }

         // Any finished state animation ends the cast and drops its effect, so the next cast loads
         // a new one.
         this.casting = false;
         this.effect = null;
      }

      if (this.finished) {
         // A fighter in state 2 keeps it; every other state is recomputed from hp before damage is
         // applied.
         if (this.state != 2) {
            this.refreshState();
         }

         // Hits only targets still alive; nulling targets afterwards stops the same hits from
         // repeating on later frames.
         if (!GameCanvas.instance.currentPanel.singleTarget) {
            if (this.targets != null) {
               for(int i = 0; i < this.targets.length; ++i) {
                  if (this.targets[i].hp > 0) {
                     this.attackAndKill(this.targets[i]);
                  }
               }

               this.targets = null;
            }
         } else if (this.target != null) {
            if (this.target.hp > 0) {
               this.attackAndKill(this.target);
            }

            this.target = null;
         }

         // Fires only on the frame the counter equals the delay. The increment moves it past, so
         // endHeroAction runs once per action.
         if (GameCanvas.instance.currentPanel.actionCounter == GameCanvas.instance.currentPanel.actionDelay) {
            ++GameCanvas.instance.currentPanel.actionCounter;
            endHeroAction();
         }
      }

   }

   /**
    * State 2 advances its own track with -1, state 11 plays track 0, and every other state plays
    * its own track with 1.
    */
   private void updateAnimation() {
      switch(this.state) {
      case 2:
         this.animation.setFrame(this.state, -1);
         break;
      case 11:
         this.animation.setFrame(0, 1);
         break;
      default:
         this.animation.setFrame(this.state, 1);
      }

      switch(this.state) {
      case 0:
      case 1:
      case 2:
      case 4:
         return;
      case 3:
         // Loads the cast effect on the first frame of a cast; updateHero, updateMonster and draw
         // null it afterwards.
         if (this.casting && this.effect == null) {
            this.effect = new BinAnimation("/magic/jq1");
         }
         return;
      case 9:
      case 10:
         // Created only while BattleScene.heroHurtFlag is set. draw clears the flag when the
         // effect ends, so each raising of the flag yields one effect.
         if (this.skillEffect == null && BattleScene.heroHurtFlag) {
            this.skillEffect = new BinAnimation("/magic/po");
         }
         return;
      case 11:
         // Without casting, state 11 falls through to the plain return.
         if (this.casting) {
            if (this.effect == null) {
               this.effect = new BinAnimation("/magic/recov");
            }

            this.effect.setFrame(0, 1);
            return;
         }
      case 5:
      case 6:
      case 7:
      case 8:
      default:
         return;
      }
   }

   /**
    * Checks for the end of the battle before moving to the next monster's action.
    */
   private static void endMonsterAction() {
      GameCanvas.instance.currentPanel.checkBattleEnd();
      GameCanvas.instance.currentPanel.nextMonsterAction();
   }

   /**
    * Starts the monster phase when every hero has acted, otherwise switches the panel to scene 8.
    */
   private static void endHeroAction() {
      if (GameCanvas.instance.currentPanel.allHeroesActed()) {
         GameCanvas.instance.currentPanel.startMonsterPhase();
      } else {
         GameCanvas.instance.currentPanel.setScene(8);
      }
   }

   /**
    * Monster-side hit: resets the defender to state 0, applies damage, then picks the defender's
    * pose. Example: maxHp 300 and hp 30 gives 30*10 = 300 <= 300, so state 8.
    */
   private void attackTarget(Fighter defender) {
      defender.state = 0;
      if (GameCanvas.instance.currentPanel.playerTurn) {
         if (defender.hp > 0) {
            GameCanvas.instance.currentPanel.applyDamage(this, defender, this.magicId);
         }
      } else if (defender.hp > 0) {
         // Integer damage from the attacker's power scaled by the defender's defense. For
         // example, power 50 against defense 200 gives 50*20/200 = 5.
         int amount = this.power * 20 / defender.defense;
         defender.hp -= amount;
         GameCanvas.instance.currentPanel.setActor(true, -amount, defender);
      }

      if (defender.hp <= 0) {
         defender.hp = 0;
         defender.state = 4;
      } else if (defender.hp * 10 <= defender.maxHp) {
         defender.state = 8;
      }

   }

   /**
    * Hero-side hit: the action id comes from menuIndexes at selectedIndex. A defender brought to 0
    * hp is clamped, set to state 4 and flagged pendingRemove, and recordKill is called for
    * monsters only.
    */
   private void attackAndKill(Fighter defender) {
      GameCanvas.instance.currentPanel.actorIndex = 0;
      if (GameCanvas.instance.currentPanel.playerTurn) {
         if (defender.hp > 0) {
            GameCanvas.instance.currentPanel.applyDamage(this, defender, GameCanvas.instance.currentPanel.menuIndexes[GameCanvas.instance.currentPanel.selectedIndex]);
         }
      } else if (defender.hp > 0) {
         int amount = this.power * 20 / defender.defense;
         defender.hp -= amount;
         GameCanvas.instance.currentPanel.setActor(true, -amount, defender);
      }

      if (defender.hp <= 0) {
         if (defender.slot >= 0) {
            GameCanvas.instance.currentPanel.recordKill(defender);
         }

         defender.hp = 0;
         defender.state = 4;
         defender.pendingRemove = true;
      }

   }

   private void updateMonster() {
      if (this.pendingRemove && GameCanvas.instance.currentPanel.actionCounter >= GameCanvas.instance.currentPanel.actionDelay) {
         this.pendingRemove = false;
      }

      // Monster branch: a finished state 1 also counts as the attack finishing, and state 2
      // returns to 0 if alive or 4 if not.
      if (this.animation.isFrameDone(this.state)) {
         if (this.state == 3) {
            if (!this.finished) {
               this.finished = true;
            }

            this.casting = false;
         } else if (this.state == 1) {
            this.finished = true;
         } else if (this.state == 4) {
            
            this.state = 5;
         } else if (this.state == 2) {
            if (this.hp > 0) {
               this.state = 0;
            } else {
               this.state = 4;
            }
         } else if (this.state == 11) {
            
            this.state = 0;
            this.casting = false;
         }

         this.effect = null;
      }

      if (this.finished) {
         // Snaps the drawn position to targetX and targetY before the hit is applied.
         this.savePosition();
         if (this.state != 2) {
            this.refreshState();
         }

         // Every listed target is passed on; attackTarget itself skips damage on a defender
         // already at 0 hp.
         if (!GameCanvas.instance.currentPanel.singleTarget) {
            if (this.targets != null) {
               for(int i = 0; i < this.targets.length; ++i) {
                  this.attackTarget(this.targets[i]);
               }

               this.targets = null;
            }
         } else if (this.target != null) {
            this.attackTarget(this.target);
            this.target = null;
         }

         if (GameCanvas.instance.currentPanel.actionCounter == GameCanvas.instance.currentPanel.actionDelay) {
            ++GameCanvas.instance.currentPanel.actionCounter;
            endMonsterAction();
         }
      }

   }

   private void savePosition() {
      this.drawX = this.targetX;
      this.drawY = this.targetY;
   }

   public final void draw(Graphics graphics, int dx, int dy) {
      // A monster at 0 hp in state 0 is not drawn; heroes are drawn in every state.
      if (this.slot < 0 || this.hp > 0 || this.state != 0) {
         // Outside an ambush, a casting monster is drawn at 120,180 when it hits several targets,
         // or offsetX to the left of its single target.
         if (this.slot >= 0 && this.state == 3 && !GameCanvas.instance.currentPanel.isAmbush) {
            if (!GameCanvas.instance.currentPanel.singleTarget) {
               this.drawSprite(120, 180, graphics);
            } else {
               this.drawSprite(this.target.drawX - this.offsetX + dx, this.target.drawY + dy, graphics);
            }
         } else if (this.state == 11) {
            // State 11 paints track 0 first, then the frame image on top at the same offsets
            // drawSprite uses.
            this.animation.paintFrame(0, graphics, this.drawX + dx, this.drawY + dy);
            if (this.slot >= 0) {
               if (this.hp > 0 || this.kind == 3) {
                  graphics.drawImage(GameCanvas.instance.frameImage, this.drawX + dx - 10, this.drawY + dy - 2, 0);
               }
            } else {
               graphics.drawImage(GameCanvas.instance.frameImage, this.drawX + dx - 13, this.drawY + dy - 5, 0);
            }
         } else if (this.slot >= 0) {
            if (this.state == 2) {
               // A monster in state 2 is drawn 20 pixels left of its place.
               this.drawSprite(this.drawX + dx - 20, this.drawY + dy, graphics);
            } else {
               this.drawSprite(this.drawX + dx, this.drawY + dy, graphics);
            }
         } else if (this.state == 2) {
            ++this.idleTicks;
            if (this.idleTicks < 5) {
               this.drawSprite(this.drawX + dx, this.drawY + dy, graphics);
            } else {
               this.drawSprite(this.drawX + dx + 15, this.drawY + dy, graphics);
            }
         } else {
            this.idleTicks = 0;
            this.drawSprite(this.drawX + dx, this.drawY + dy, graphics);
         }

         // Cast and buff overlays are drawn only while the fighter has hp.
         if (this.hp > 0) {
            if (this.casting && this.effect != null) {
               // The cast effect steps one frame per draw; when it ends, both effect and casting
               // are cleared.
               if (this.effect.isFrameDone(0)) {
                  this.effect = null;
                  this.casting = false;
               } else {
                  this.effect.setFrame(0, 1);
                  this.effect.paintFrame(0, graphics, this.drawX + dx, this.drawY + dy);
               }
            }

            // buffEffect is shown while hitCount is above 0 and discarded once it reaches 0.
            if (this.hitCount > 0) {
               if (this.buffEffect != null) {
                  this.buffEffect.setFrame(0, -1);
                  this.buffEffect.paintFrame(0, graphics, this.drawX + dx, this.drawY + dy);
               }
            } else {
               this.buffEffect = null;
            }
         }

         if (this.hitEffect != null) {
            this.hitEffect.setFrame(0, 1);
            this.hitEffect.paintFrame(0, graphics, this.drawX + dx, this.drawY + dy);
            if (this.hitEffect.isFrameDone(0)) {
               this.hitEffect = null;
            }
         }

         // The skill effect plays 20 pixels above the target; its end clears heroHurtFlag, so
         // updateAnimation can start another.
         if (this.skillEffect != null && this.target != null) {
            this.skillEffect.setFrame(0, 1);
            this.skillEffect.paintFrame(0, graphics, this.target.drawX + dx, this.target.drawY - 20 + dy);
            if (this.skillEffect.isFrameDone(0)) {
               this.skillEffect = null;
               BattleScene.heroHurtFlag = false;
            }
         }

      }
   }

   /**
    * Paints the frame image behind the sprite at (-10,-2) for a living monster or one of kind 3,
    * and at (-13,-5) for heroes. It then paints the current state's track.
    */
   private void drawSprite(int x, int y, Graphics graphics) {
      if (this.slot >= 0) {
         if (this.hp > 0 || this.kind == 3) {
            graphics.drawImage(GameCanvas.instance.frameImage, x - 10, y - 2, 0);
         }
      } else {
         graphics.drawImage(GameCanvas.instance.frameImage, x - 13, y - 5, 0);
      }

      this.animation.paintFrame(this.state, graphics, x, y);
   }

   /**
    * Zero hp gives state 5 for both sides. Only heroes get state 8 at or below a tenth of maxHp:
    * maxHp 250 with hp 25 gives 250 <= 250. All others return to 0.
    */
   public final void refreshState() {
      if (this.slot >= 0) {
         if (this.hp <= 0) {
            this.state = 5;
            return;
         }
      } else {
         if (this.hp <= 0) {
            this.state = 5;
            return;
         }

         if (this.hp * 10 <= this.maxHp) {
            this.state = 8;
            return;
         }
      }

      this.state = 0;
   }

   public final void tick() {
      this.refreshState();
      // Example: gauge 95 with maxGauge 100 becomes 100 instead of 105.
      this.gauge = this.gauge + 10 > this.maxGauge ? this.maxGauge : this.gauge + 10;
   }

   public final void release() {
      this.animation = null;
      this.effect = null;
      this.hitEffect = null;
      this.buffEffect = null;
      this.skillEffect = null;
   }
}
