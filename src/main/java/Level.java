/*
 * Runs one hero through a scrolling tile level each frame and draws it with its bullets.
 * updateLogic is the per-frame driver: it counts fall frames, spawns bullets, lets the hero's own
 * physics run, calls moveHero, turns key input and JungleCanvas.stateTimer into a numeric hero
 * state, checks for ground below, and finally calls updateBullets. moveHero turns the current
 * state into a pixel displacement and applies it one pixel at a time against
 * JungleCanvas.collisionGrid, mostly by scrolling the view rather than moving the hero on screen.
 * Much state is shared through static JungleCanvas fields, such as the tile map, the enemy data
 * tables, the effect sprite and the score. load must run before update or paint, since it creates
 * the hero and the bullets vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Level {
   /**
    * Source of key state; updateLogic polls it with isKeyPressed/isKeyReleased and calls
    * consumeInput after most actions.
    */
   GameCanvas canvas;
   Hero hero;
   public boolean started = false;
   public int shotCount = 0;
   public static int maxBullets = 5;
   /**
    * Ammunition: each bullet spawned in updateLogic takes one, and at 0 no bullet is created.
    */
   public int bulletsLeft = 30;
   /**
    * Static, so it is shared by every Level; it is created in load, grows in updateLogic and
    * shrinks in updateBullets when a bullet is marked dead.
    */
   public static Vector bullets;
   /**
    * Lowered by 2 when the idle hero touches a drop sprite, and by 10 on a hard landing in
    * moveHero.
    */
   public int energy = 100;
   public static int minScrollX = 20;
   public boolean caught = false;
   public boolean onGround = false;
   int padding = 0;
   /**
    * View offset in pixels; moveHero keeps it between 0 and the map's pixel width minus 128, and
    * pushes it to the tile map after every pixel step.
    */
   public int scrollX = 0;
   public int scrollY = 0;
   public boolean flipped = false;
   int tick = 0;
   /**
    * Records that a state was chosen this frame; if it is still false late in updateLogic, the
    * hero falls back to an idle or follow-up state.
    */
   public boolean stateChanged = false;
   /**
    * Consecutive frames spent in state 3 (falling); moveHero reads it to tell a hard landing (4 or
    * more) from a soft one.
    */
   public int waitFrames = 0;
   public boolean fired = false;

   /**
    * Only stores the canvas; hero and bullets stay unset until load is called.
    */
   public Level(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Order matters here: the bullets vector and the hero are created only after the resources are
    * loaded, and the hero is loaded from the sprite set before reset sets its state.
    */
   public void load() {
      Background[] backgrounds = ResourceLoader.loadBackgrounds(7169);
      SpriteLoader sprites = ResourceLoader.loadSprites(7168);
      ResourceLoader.initResources();
      bullets = new Vector(1, 1);
      sprites.load(backgrounds);
      this.hero = new Hero();
      this.hero.load(sprites);
      this.reset();
   }

   /**
    * Puts the hero in state 0 (idle) facing direction 0; the code uses facing 0 and 2 as its two
    * directions.
    */
   public void reset() {
      this.hero.setState(0);
      this.hero.setFacing(0);
   }

   public void update(int frameTime) {
      this.updateLogic(frameTime);
   }

   /**
    * First moves the hero back by its current velocity. It then replaces dx/dy with a fixed step
    * for the current state and reapplies them one pixel at a time, stopping at solid tiles and
    * turning most of the motion into scrolling.
    */
   public void moveHero() {
      int dx = this.hero.getVelX();
      int dy = this.hero.getVelY();
      // horizontal probe offset in front of the hero
      int lookAhead;
      // Facing 0 probes 8 pixels ahead to the right, any other facing 8 pixels to the left.
      if(this.hero.getFacing() == 0) {
         lookAhead = 8;
      } else {
         lookAhead = -8;
      }

      // State 2 (walking) moves 6 pixels per frame in the facing direction and keeps the vertical
      // velocity.
      if(this.hero.getState() == 2) {
         this.hero.setX(this.hero.getX() - dx);
         this.hero.setY(this.hero.getY() - dy);
         if(this.hero.getFacing() == 0) {
            dx = 6;
         } else {
            dx = -6;
         }
      } else if(this.hero.getState() == 1) {
         this.hero.setX(this.hero.getX() - dx);
         this.hero.setY(this.hero.getY() - dy);
         if(this.hero.getFacing() == 0) {
            dx = 6;
            if(this.hero.getAnimFrame() <= this.hero.getHeight() / 2) {
               dy = -6;
            } else {
               dy = 6;
            }
         } else {
            dx = -6;
            if(this.hero.getAnimFrame() <= this.hero.getHeight() / 2) {
               dy = -6;
            } else {
               dy = 6;
            }
         }
      } else if(this.hero.getState() == 10) {
         this.hero.setX(this.hero.getX() - dx);
         this.hero.setY(this.hero.getY() - dy);
         if(this.hero.getFacing() == 0) {
            dx = 0;
            if(this.hero.getAnimFrame() <= this.hero.getHeight() / 2) {
               dy = -11;
            } else {
               dy = 11;
            }
         } else {
            dx = 0;
            if(this.hero.getAnimFrame() <= this.hero.getHeight() / 2) {
               dy = -11;
            } else {
               dy = 11;
            }
         }
      } else if(this.hero.getState() == 7) {
         this.hero.setX(this.hero.getX() - dx);
         this.hero.setY(this.hero.getY() - dy);
         dy = -6;
         dx = 0;
      } else if(this.hero.getState() == 6) {
         this.hero.setX(this.hero.getX() - dx);
         this.hero.setY(this.hero.getY() - dy);
         dy = 1;
      } else if(this.hero.getState() == 8) {
         this.hero.setX(this.hero.getX() - dx);
         this.hero.setY(this.hero.getY() - dy);
         dy = 6;
         dx = 0;
      } else {
         this.hero.setX(this.hero.getX() - dx);
         this.hero.setY(this.hero.getY() - dy);
      }

      // Touching a drop sprite not yet marked defeated (column 7 set to 10 by updateBullets)
      // pushes the hero 5 pixels away. From the left side the push is backwards only while the
      // hero's world x minus 5 stays right of playerHomeX; otherwise it is forwards.
      if(JungleCanvas.dropSprites != null && JungleCanvas.collidesWithSprites(JungleCanvas.dropSprites, this.hero) && JungleCanvas.dropData[JungleCanvas.lastColliderIndex][7] != 10) {
         int dropX = JungleCanvas.dropSprites[JungleCanvas.lastColliderIndex].getX() - this.scrollX;
         int heroX = this.hero.getX();
         JungleCanvas.dropSprites[JungleCanvas.lastColliderIndex].getAnimation().setFrame(0).setLooping(0);
         if(heroX < dropX) {
            if(heroX + this.scrollX - 5 > JungleCanvas.playerHomeX) {
               dx = -5;
            } else {
               dx = 5;
            }
         } else {
            dx = 5;
         }

         // Only an idle hero takes damage from the contact; in any other state the push applies
         // with no energy loss.
         if(this.hero.getState() == 0) {
            this.energy -= 2;
            JungleCanvas.effectSprite.setState(1);
            JungleCanvas.showEffect = true;
            JungleCanvas.playSound(JungleCanvas.EVENT_SOUND_COLLECT);
         }
      }

      // Splits each displacement into a sign and a pixel count; for example dx = -6 gives stepX =
      // -1 and stepsX = 6.
      int stepX = 1;
      int stepY = 1;
      int stepsX = dx;
      if(stepsX < 0) {
         stepsX *= -1;
         stepX = -1;
      }

      int stepsY = dy;
      if(stepsY < 0) {
         stepsY *= -1;
         stepY = -1;
      }

      // move one pixel at a time horizontally, stopping at solid tiles
      for(int step = 1; step <= stepsX; ++step) {
         // The probe is in world pixels: screen x plus the tile map's scroll plus the facing
         // offset. The loop reads the scroll back from tileMap, which is why setScroll runs at the
         // end of every step.
         int probeX = lookAhead + (this.hero.getX() + stepX + JungleCanvas.tileMap.getScrollX());
         int probeY = this.hero.getY() + JungleCanvas.tileMap.getScrollY();
         int remX = probeX % JungleCanvas.tileWidth;
         int remY = probeY % JungleCanvas.tileHeight;
         int col = (lookAhead + this.hero.getX() + stepX + JungleCanvas.tileMap.getScrollX()) / JungleCanvas.tileWidth;
         int row = (this.hero.getY() + JungleCanvas.tileMap.getScrollY()) / JungleCanvas.tileHeight;
         // The increment and the decrement below together give floor(probe / 8). A probe of 13
         // gives column 1, and a probe of -3 gives column -1 rather than the 0 that Java's
         // truncating division would give.
         if(remX > 0) {
            ++col;
         }

         if(remY > 0) {
            ++row;
         }

         if(col * JungleCanvas.tileWidth > lookAhead + this.hero.getX() + stepX + JungleCanvas.tileMap.getScrollX()) {
            --col;
         }

         if(row * JungleCanvas.tileHeight > this.hero.getY() + JungleCanvas.tileMap.getScrollY()) {
            --row;
         }

         // State 9 passes through walls. Other states are blocked by a solid tile at the probe row
         // or at the row above it, and a block ends the loop, so the move can stop partway.
         if(this.hero.getState() != 9) {
            if(col < JungleCanvas.levelWidthTiles && row < JungleCanvas.tileMap.getRows()) {
               if(row >= 0 && JungleCanvas.collisionGrid[col][row]) {
                  break;
               }

               if(row - 1 >= 0 && JungleCanvas.collisionGrid[col][row - 1]) {
                  break;
               }
            }
         }

         // Horizontal motion normally moves only the view. At the right end the scroll is clamped
         // to the map's pixel width minus 128, and the hero itself moves on screen, up to x 98.
         this.scrollX += stepX;
         if((this.scrollX + 128) / JungleCanvas.tileWidth >= JungleCanvas.levelWidthTiles) {
            this.scrollX = JungleCanvas.levelWidthTiles * JungleCanvas.tileWidth - 128;
            if(this.hero.getX() + stepX <= 98) {
               this.hero.setX(this.hero.getX() + stepX);
            }
         } else if((this.scrollX - stepX + 128) / JungleCanvas.tileWidth < JungleCanvas.levelWidthTiles || stepX >= 0) {
            if(this.scrollX <= 0) {
               this.scrollX = 0;
               if(this.hero.getX() + stepX >= 20) {
                  this.hero.setX(this.hero.getX() + stepX);
               }
            } else if(this.scrollX - stepX <= 0 && stepX > 0 && this.hero.getX() + stepX < JungleCanvas.playerHomeX) {
               this.scrollX = 0;
               if(this.hero.getX() + stepX >= 20) {
                  this.hero.setX(this.hero.getX() + stepX);
               }
            }
         } else if(this.hero.getX() + stepX > JungleCanvas.playerHomeX) {
            this.scrollX = JungleCanvas.levelWidthTiles * JungleCanvas.tileWidth - 128;
            if(this.hero.getX() + stepX <= 98) {
               this.hero.setX(this.hero.getX() + stepX);
            }
         }

         JungleCanvas.tileMap.setScroll(this.scrollX, this.scrollY);
      }

      // move one pixel at a time vertically, landing or grabbing on solid tiles
      for(int step = 1; step <= stepsY; ++step) {
         // Stays true unless a solid tile or state 6 stops this pixel of vertical motion.
         boolean canMove = true;
         int probeX = this.hero.getX() + JungleCanvas.tileMap.getScrollX();
         int probeY = this.hero.getY() + stepY + JungleCanvas.tileMap.getScrollY();
         int remX = probeX % JungleCanvas.tileWidth;
         int remY = probeY % JungleCanvas.tileHeight;
         // Only a non-zero remainder matters below, so the tileWidth - remX form gives the
         // same floor result as the horizontal loop.
         if(remX != 0) {
            remX = JungleCanvas.tileWidth - remX;
         }

         if(remY != 0) {
            remY = JungleCanvas.tileHeight - remY;
         }

         int col = (this.hero.getX() + JungleCanvas.tileMap.getScrollX()) / JungleCanvas.tileWidth;
         int row = (this.hero.getY() + stepY + JungleCanvas.tileMap.getScrollY()) / JungleCanvas.tileHeight;
         if(remX > 0) {
            ++col;
         }

         if(remY > 0) {
            ++row;
         }

         if(col * JungleCanvas.tileWidth > this.hero.getX() + JungleCanvas.tileMap.getScrollX()) {
            --col;
         }

         if(row * JungleCanvas.tileHeight > this.hero.getY() + stepY + JungleCanvas.tileMap.getScrollY()) {
            --row;
         }

         // The probe tile is bounds-checked on all four sides before the grid is read.
         if(col < JungleCanvas.levelWidthTiles && col >= 0 && row < JungleCanvas.tileMap.getRows() && row >= 0) {
            if(JungleCanvas.collisionGrid[col][row]) {
               // Only states 9 and 13 pass through a solid tile vertically; every other state is
               // stopped here.
               canMove = this.hero.getState() == 9 || this.hero.getState() == 13;
               // Landing from a fall: after 4 or more fall frames it is a hard landing, which
               // shows the effect, costs 10 energy and sets caught. A shorter fall just returns
               // the hero to idle.
               if(this.hero.getState() == 3) {
                  if(this.waitFrames >= 4) {
                     this.hero.setState(0);
                     if(JungleCanvas.effectSprite.getState() != 1) {
                        JungleCanvas.effectSprite.setState(1);
                     }

                     JungleCanvas.effectSprite.setX(this.hero.getX());
                     JungleCanvas.effectSprite.setY(this.hero.getY());
                     JungleCanvas.showEffect = true;
                     this.energy -= 10;
                     this.caught = true;
                     JungleCanvas.playSound(JungleCanvas.EVENT_SOUND_COLLECT);
                  } else {
                     this.hero.setState(0);
                  }
               } else if(this.hero.getState() == 11) {
                  this.hero.setState(12);
               } else if(this.hero.getState() == 1) {
                  this.hero.setState(0);
                  canMove = false;
               }

               // Climbing or aiming states (7, 6, 15) that reach a solid tile switch to state 9.
               if(this.hero.getState() == 7 || this.hero.getState() == 6 || this.hero.getState() == 15) {
                  this.hero.setState(9);
               }
            }

            // In those states a solid tile in any of the four rows above the probe also switches
            // to state 9, even when the probe tile itself is empty.
            if(this.hero.getState() == 7 || this.hero.getState() == 6 || this.hero.getState() == 15) {
               if(row - 1 >= 0 && JungleCanvas.collisionGrid[col][row - 1]) {
                  this.hero.setState(9);
                  this.stateChanged = true;
               }

               if(row - 2 >= 0 && JungleCanvas.collisionGrid[col][row - 2]) {
                  this.hero.setState(9);
                  this.stateChanged = true;
               }

               if(row - 3 >= 0 && JungleCanvas.collisionGrid[col][row - 3]) {
                  this.hero.setState(9);
                  this.stateChanged = true;
               }

               if(row - 4 >= 0 && JungleCanvas.collisionGrid[col][row - 4]) {
                  this.hero.setState(9);
                  this.stateChanged = true;
               }
            }
         }

         // State 6 never moves vertically here, even though its dy is 1; the check uses the state
         // as it stands after the tile tests above.
         if(this.hero.getState() == 6) {
            canMove = false;
         }

         // Vertical scrolling mirrors the horizontal case. The scroll is clamped to between 0 and
         // the map's pixel height minus 128, and near either end the hero moves on screen, with no
         // screen limits like the horizontal 20 and 98.
         if(canMove) {
            this.scrollY += stepY;
            if((this.scrollY + 128) / JungleCanvas.tileHeight >= JungleCanvas.tileMap.getRows()) {
               this.scrollY = JungleCanvas.tileMap.getRows() * JungleCanvas.tileHeight - 128;
               this.hero.setY(this.hero.getY() + stepY);
            } else if((this.scrollY - stepY + 128) / JungleCanvas.tileHeight < JungleCanvas.tileMap.getRows() || stepY >= 0) {
               if(this.scrollY <= 0) {
                  this.scrollY = 0;
                  this.hero.setY(this.hero.getY() + stepY);
               } else if(this.scrollY - stepY <= 0 && stepY > 0) {
                  if(this.hero.getY() + stepY < JungleCanvas.playerHomeY) {
                     this.scrollY = 0;
                  }

                  this.hero.setY(this.hero.getY() + stepY);
               }
            } else {
               // The scroll was at the map's bottom. It stays there below playerHomeY, and never
               // goes above the map's top, which a map one view tall has at the same scroll.
               if(this.hero.getY() + stepY > JungleCanvas.playerHomeY || this.scrollY < 0) {
                  this.scrollY = JungleCanvas.tileMap.getRows() * JungleCanvas.tileHeight - 128;
               }

               this.hero.setY(this.hero.getY() + stepY);
            }
         }

         JungleCanvas.tileMap.setScroll(this.scrollX, this.scrollY);
      }

   }

   /**
    * Steps run in a fixed order: fall counter, bullet spawn, hero physics, moveHero, input, the
    * stateTimer sequence, idle fallback, ground probe, then bullets. Input and the fallback read
    * the state that moveHero left.
    */
   void updateLogic(int frameTime) {
      // waitFrames counts consecutive frames in state 3. After 12 of them the screen switches to
      // the game-over screen.
      if(this.hero.getState() == 3) {
         ++this.waitFrames;
         if(this.waitFrames > 11) {
            JungleCanvas.screenState = JungleCanvas.SCREEN_GAME_OVER;
         }
      } else {
         this.waitFrames = 0;
      }

      this.hero.getState();
      int direction;
      // Bullets spawn on animation frame 2 of state 5 (standing shot) or state 15, from the hero's
      // screen position. Hero variant 0 gives direction 0 and any other variant direction 1.
      if(this.hero.getState() == 5 && this.hero.getAnimFrame() == 2) {
         if(this.hero.variant == 0) {
            direction = 0;
         } else {
            direction = 1;
         }

         if(this.bulletsLeft > 0) {
            bullets.addElement(new Bullet(this.hero.getX(), this.hero.getY(), 0, direction, JungleCanvas.currentLevel));
            --this.bulletsLeft;
         }
      } else if(this.hero.getState() == 15 && this.hero.getAnimFrame() == 2) {
         if(this.hero.variant == 0) {
            direction = 0;
         } else {
            direction = 1;
         }

         // In state 15, key 10 changes the direction to 3 and key 3 to 2; key 3 is checked last,
         // so it wins when both are held.
         if(this.canvas.isKeyPressed((byte)10)) {
            direction = 3;
         }

         if(this.canvas.isKeyPressed((byte)3)) {
            direction = 2;
         }

         if(this.bulletsLeft > 0) {
            bullets.addElement(new Bullet(this.hero.getX(), this.hero.getY(), 0, direction, JungleCanvas.currentLevel));
            --this.bulletsLeft;
         }
      }

      // State 4 skips the hero's physics and moveHero for the frame, and counts as a state change
      // so the idle fallback leaves it alone.
      if(this.hero.getState() == 4) {
         this.stateChanged = true;
      } else {
         this.stateChanged = this.hero.updatePhysics(frameTime);
      }

      JungleCanvas.collidesWithSprites(JungleCanvas.chaseSprites, this.hero);
      if(this.hero.getState() != 4) {
         this.moveHero();
      }

      // flipped is cleared during the rising half of an arc.
      if(this.hero.getState() == 1 && this.hero.getAnimFrame() <= this.hero.getHeight() / 2) {
         this.flipped = false;
      }

      // Re-sets state 6 and marks it changed, so the fallback below does not move the hero out of
      // it.
      if(this.hero.getState() == 6 && !this.stateChanged) {
         this.stateChanged = true;
         this.hero.setState(6);
      }

      // Input is read only when stateTimer is 0, loadingStep has reached 74, and the hero is in
      // none of the states 9, 13, 14, 3, 11 or 12.
      if(this.hero.getState() != 9 && this.hero.getState() != 13 && JungleCanvas.stateTimer == 0 && JungleCanvas.loadingStep >= 74 && this.hero.getState() != 14 && this.hero.getState() != 3 && this.hero.getState() != 11 && this.hero.getState() != 12) {
         // Key 19 starts an arc (state 1) facing 0, unless an arc or leap is already running.
         if(this.canvas.isKeyPressed((byte)19) && this.hero.getState() != 1 && this.hero.getState() != 10) {
            if(this.hero.getState() == 4) {
               switch(this.hero.getAnimFrame()) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
                  this.hero.setFacing(0);
                  break;
               default:
                  this.hero.setFacing(2);
               }
            }

            this.hero.setFacing(0);
            this.hero.setState(1);
            this.fired = false;
            this.canvas.consumeInput();
         }

         // Key 17 starts the same arc facing 2.
         if(this.canvas.isKeyPressed((byte)17) && this.hero.getState() != 1 && this.hero.getState() != 10) {
            if(this.hero.getState() == 4) {
               switch(this.hero.getAnimFrame()) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
                  this.hero.setFacing(0);
                  break;
               default:
                  this.hero.setFacing(2);
               }
            }

            this.fired = false;
            this.hero.setFacing(2);
            this.hero.setState(1);
            this.canvas.consumeInput();
         }

         // Keys 1/18: state 16 becomes 17; a grounded hero leaps straight up (state 10); states 7,
         // 8 and 6 become 7 (climb up). States 1, 10 and 15 ignore it.
         if(this.canvas.isKeyPressed((byte)1) || this.canvas.isKeyPressed((byte)18)) {
            if(this.hero.getState() != 16) {
               if(this.hero.getState() != 1) {
                  if(this.hero.getState() != 7 && this.hero.getState() != 8 && this.hero.getState() != 6 && this.hero.getState() != 15) {
                     if(this.hero.getState() != 10) {
                        if(this.hero.getState() == 4) {
                           switch(this.hero.getAnimFrame()) {
                           case 0:
                           case 1:
                           case 2:
                           case 3:
                           case 4:
                           case 5:
                           case 6:
                           case 7:
                           case 8:
                              this.hero.setFacing(0);
                              break;
                           default:
                              this.hero.setFacing(2);
                           }
                        }

                        this.hero.setState(10);
                        this.stateChanged = true;
                        this.canvas.consumeInput();
                     }
                  } else if(this.hero.getState() != 15) {
                     if(this.hero.getState() != 7) {
                        this.stateChanged = true;
                        this.hero.setState(7);
                     } else if(!this.stateChanged) {
                        this.hero.setState(7);
                        this.stateChanged = true;
                     }
                  }
               }
            } else {
               this.hero.setState(17);
               this.stateChanged = true;
               this.canvas.consumeInput();
            }
         }

         // Keys 2/20 first turn the hero to facing 2 and idle; only a press while already facing 2
         // walks (state 2). So from facing 0 it takes two frames to start walking.
         if((this.canvas.isKeyPressed((byte)2) || this.canvas.isKeyPressed((byte)20)) && this.hero.getState() != 1 && this.hero.getState() != 10 && this.hero.getState() != 15 && this.hero.getState() != 4) {
            if(this.hero.getFacing() == 0) {
               this.hero.setFacing(2);
               this.hero.setState(0);
            } else if(this.hero.getState() != 2 || !this.stateChanged) {
               this.stateChanged = true;
               this.hero.setState(2);
            }
         }

         // Releasing the walk key stops walking at once.
         if((this.canvas.isKeyReleased((byte)2) || this.canvas.isKeyReleased((byte)20)) && this.hero.getState() == 2) {
            this.hero.setState(0);
         }

         // Mirror of the walk handling for keys 5/22 and facing 0.
         if((this.canvas.isKeyPressed((byte)5) || this.canvas.isKeyPressed((byte)22)) && this.hero.getState() != 1 && this.hero.getState() != 10 && this.hero.getState() != 15 && this.hero.getState() != 4) {
            if(this.hero.getFacing() != 0) {
               this.hero.setFacing(0);
               this.hero.setState(0);
            } else if(this.hero.getState() != 2 || !this.stateChanged) {
               this.stateChanged = true;
               this.hero.setState(2);
            }
         }

         if((this.canvas.isKeyReleased((byte)5) || this.canvas.isKeyReleased((byte)22)) && this.hero.getState() == 2) {
            this.hero.setState(0);
         }

         // Keys 21/8 shoot: from idle or state 16 the hero enters state 5, and from 7, 8 or 6 it
         // enters state 15. The input is consumed even when neither applies.
         if(this.canvas.isKeyPressed((byte)21) || this.canvas.isKeyPressed((byte)8)) {
            if(this.hero.getState() != 16 && this.hero.getState() != 0) {
               if(this.hero.getState() == 7 || this.hero.getState() == 8 || this.hero.getState() == 6) {
                  this.stateChanged = true;
                  this.hero.setState(15);
               }
            } else {
               this.stateChanged = true;
               this.hero.setState(5);
            }

            this.canvas.consumeInput();
         }

         if(this.canvas.isKeyPressed((byte)6) || this.canvas.isKeyPressed((byte)24)) {
            // From idle the hero is moved 32 pixels down to test for hazard sprites, then moved
            // back in both branches. No hit gives state 16; a hit records the collider as
            // spawnIndex and gives state 13.
            if(this.hero.getState() == 0) {
               // look 32 pixels below the hero for something to climb down
               this.hero.setY(this.hero.getY() + 32);
               if(!JungleCanvas.collidesWithSprites(JungleCanvas.hazardSprites, this.hero)) {
                  this.hero.setY(this.hero.getY() - 32);
                  this.hero.setState(16);
               } else {
                  this.hero.setY(this.hero.getY() - 32);
                  JungleCanvas.spawnIndex = JungleCanvas.lastColliderIndex;
                  this.hero.setState(13);
                  this.stateChanged = true;
               }
            } else if(this.hero.getState() == 7 || this.hero.getState() == 6) {
               this.hero.setState(8);
               this.stateChanged = true;
            }
         }
      }

      if(this.canvas.isKeyPressed((byte)16)) {
         this.hero.getY();
      }

      // While stateTimer runs, input is off. At values 1 to 3 the timer advances only when a new
      // arc is forced, so it plays three arcs in a row: 1 starts an arc and becomes 2, waits while
      // state 1 lasts, then repeats at 2 and 3. From 4 on it advances every frame.
      if(JungleCanvas.stateTimer > 0) {
         JungleCanvas.isLevelPaused = false;
         if(JungleCanvas.stateTimer == 1 || JungleCanvas.stateTimer == 2 || JungleCanvas.stateTimer == 3) {
            if(this.hero.getState() != 1) {
               this.hero.setFacing(0);
               this.hero.setState(1);
               this.stateChanged = true;
               ++JungleCanvas.stateTimer;
            }
         } else {
            ++JungleCanvas.stateTimer;
         }
      }

      // With no state chosen this frame, ordinary states return to idle (state 9 to state 11
      // instead) and the hit markers are reset. States 7, 8, 13 and 15 are placed on a door and
      // enter state 6.
      if(!this.stateChanged) {
         if(this.hero.getState() != 7 && this.hero.getState() != 8 && this.hero.getState() != 6 && this.hero.getState() != 13 && this.hero.getState() != 15) {
            if(this.hero.getState() != 16) {
               if(this.hero.getState() == 9) {
                  this.hero.setState(11);
               } else {
                  this.hero.setState(0);
                  JungleCanvas.hazardHit = false;
               }

               JungleCanvas.lastHitIndex = -1;
            }
         } else if(this.hero.getState() != 6) {
            JungleCanvas.placePlayerOnDoor();
            this.hero.setState(6);
         }
      }

      // probe the tile just below the hero and start falling when it is empty
      if(this.hero.getState() != 9 && this.hero.getState() != 13) {
         int probeX = this.hero.getX() + JungleCanvas.tileMap.getScrollX();
         int probeY = this.hero.getY() + 2 + JungleCanvas.tileMap.getScrollY();
         int remX = probeX % JungleCanvas.tileWidth;
         int remY = probeY % JungleCanvas.tileHeight;
         if(remX != 0) {
            remX = JungleCanvas.tileWidth - remX;
         }

         if(remY != 0) {
            remY = JungleCanvas.tileHeight - remY;
         }

         int col = (this.hero.getX() + JungleCanvas.tileMap.getScrollX()) / JungleCanvas.tileWidth;
         int row = (this.hero.getY() + 2 + JungleCanvas.tileMap.getScrollY()) / JungleCanvas.tileHeight;
         if(remX > 0) {
            ++col;
         }

         if(remY > 0) {
            ++row;
         }

         if(col * JungleCanvas.tileWidth > this.hero.getX() + JungleCanvas.tileMap.getScrollX()) {
            --col;
         }

         if(row * JungleCanvas.tileHeight > this.hero.getY() + 2 + JungleCanvas.tileMap.getScrollY()) {
            --row;
         }

         if(this.hero.getState() != 1 && this.hero.getState() != 10 && this.hero.getState() != 4 && this.hero.getState() != 4) {
            // An empty tile below starts a fall (state 3) unless the hero is in one of the listed
            // states. Below the last map row the fall starts unless the hero is already in state
            // 14, 3 or 11.
            if(row < JungleCanvas.tileMap.getRows()) {
               if(!JungleCanvas.collisionGrid[col][row] && this.hero.getState() != 7 && this.hero.getState() != 8 && this.hero.getState() != 6 && this.hero.getState() != 15 && this.hero.getState() != 4 && this.hero.getState() != 4 && this.hero.getState() != 14 && this.hero.getState() != 3 && this.hero.getState() != 11) {
                  this.hero.setState(3);
               }
            } else if(this.hero.getState() != 14 && this.hero.getState() != 3 && this.hero.getState() != 11) {
               this.hero.setState(3);
            }
         }
      }

      // Bullets update last, after the hero's state and the scroll are final for the frame.
      this.updateBullets();
   }

   /**
    * Each bullet moves, then is tested against every enemy group, so one bullet can hit several
    * groups in a frame. In each data row, column 7 equal to 10 marks defeat, column 10 is set to 1
    * on a hit, and column 9 is lowered by 10 and ends the enemy at 0 or below, for 20 points.
    */
   public void updateBullets() {
      for(int i = 0; i < bullets.size(); ++i) {
         Bullet bullet = (Bullet)bullets.elementAt(i);
         bullet.move();

         if(JungleCanvas.collidesWithSprites(JungleCanvas.walkerSprites, bullet.sprite) && JungleCanvas.walkerData[JungleCanvas.lastColliderIndex][7] != 10) {
            JungleCanvas.walkerData[JungleCanvas.lastColliderIndex][10] = 1;
            bullet.dead = 1;
            JungleCanvas.playSound(JungleCanvas.EVENT_SOUND_HURT);
            JungleCanvas.walkerData[JungleCanvas.lastColliderIndex][9] -= 10;
            if(JungleCanvas.walkerData[JungleCanvas.lastColliderIndex][9] <= 0) {
               JungleCanvas.effectSprite.setState(3);
               JungleCanvas.effectSprite.setX(JungleCanvas.walkerSprites[JungleCanvas.lastColliderIndex].getX());
               JungleCanvas.effectSprite.setY(JungleCanvas.walkerSprites[JungleCanvas.lastColliderIndex].getY());
               JungleCanvas.showEffect = true;
               JungleCanvas.walkerData[JungleCanvas.lastColliderIndex][7] = 10;
               JungleCanvas.levelScore += 20;
            }
         }

         if(JungleCanvas.collidesWithSprites(JungleCanvas.jumperSprites, bullet.sprite) && JungleCanvas.jumperData[JungleCanvas.lastColliderIndex][7] != 10) {
            JungleCanvas.jumperData[JungleCanvas.lastColliderIndex][10] = 1;
            bullet.dead = 1;
            JungleCanvas.playSound(JungleCanvas.EVENT_SOUND_HURT);
            JungleCanvas.jumperData[JungleCanvas.lastColliderIndex][9] -= 10;
            if(JungleCanvas.jumperData[JungleCanvas.lastColliderIndex][9] <= 0) {
               JungleCanvas.effectSprite.setState(3);
               JungleCanvas.effectSprite.setX(JungleCanvas.jumperSprites[JungleCanvas.lastColliderIndex].getX());
               JungleCanvas.effectSprite.setY(JungleCanvas.jumperSprites[JungleCanvas.lastColliderIndex].getY() + 10);
               JungleCanvas.showEffect = true;
               JungleCanvas.jumperData[JungleCanvas.lastColliderIndex][7] = 10;
               JungleCanvas.levelScore += 20;
            }
         }

         if(JungleCanvas.collidesWithSprites(JungleCanvas.dropSprites, bullet.sprite) && JungleCanvas.dropData[JungleCanvas.lastColliderIndex][7] != 10) {
            JungleCanvas.dropData[JungleCanvas.lastColliderIndex][10] = 1;
            bullet.dead = 1;
            JungleCanvas.playSound(JungleCanvas.EVENT_SOUND_HURT);
            JungleCanvas.dropData[JungleCanvas.lastColliderIndex][9] -= 10;
            if(JungleCanvas.dropData[JungleCanvas.lastColliderIndex][9] <= 0) {
               JungleCanvas.effectSprite.setState(3);
               // Drop enemies place the defeat effect from data columns 0 and 1, not from the
               // sprite's position.
               JungleCanvas.effectSprite.setX(JungleCanvas.dropData[JungleCanvas.lastColliderIndex][0]);
               JungleCanvas.effectSprite.setY(JungleCanvas.dropData[JungleCanvas.lastColliderIndex][1]);
               JungleCanvas.showEffect = true;
               JungleCanvas.dropData[JungleCanvas.lastColliderIndex][7] = 10;
               JungleCanvas.levelScore += 20;
            }
         }

         // Chasers lose 10 from column 9 on a hit, but this method has no defeat step for them.
         if(JungleCanvas.collidesWithSprites(JungleCanvas.chaseSprites, bullet.sprite)) {
            bullet.dead = 1;
            JungleCanvas.chaserData[JungleCanvas.lastColliderIndex][9] -= 10;
         }

         // Decrementing i after removal keeps the loop on the element that shifted into the freed
         // slot. Removing at index 2 checks the new index 2 next.
         if(bullet.dead == 1) {
            bullets.removeElementAt(i--);
         }
      }

   }

   /**
    * Bullets are drawn first, so the hero appears over them. The hero is drawn one pixel lower and
    * then moved back, so its stored position does not change.
    */
   public void paint(Graphics g) {
      for(int i = 0; i < bullets.size(); ++i) {
         ((Bullet)bullets.elementAt(i)).paint(g);
      }

      this.hero.getState();
      this.hero.setY(this.hero.getY() + 1);
      this.hero.paint(g);
      this.hero.setY(this.hero.getY() - 1);
      this.hero.getY();
   }
}
