/*
 * Shows the title art with a blinking prompt until fire is pressed, then a button menu whose
 * choice starts the game, plays the credits, opens a web page or exits. Keys are read every frame
 * but acted on only when pollTick returns true, and each frame ends in the shared
 * GameView.flushGraphics. Starting the game sets GameView.screenState to 3 and ends runLoop,
 * returning control to GameView.run.
 */
package core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import unnamed.Drawing;
import unnamed.MidiPlayer;

public final class TitleScreen {
   /**
    * Static, so the state outlives this object; once the prompt has been passed, later title
    * screens open directly on the menu.
    */
   public static byte screenState = 0;
   private byte option = 1;
   private boolean done = false;
   private long blinkTimer;
   private GameView game;
   private Graphics graphics;
   private Sprite titleSprite;
   private Sprite blackSprite;
   private Sprite pushSprite;
   private MidiPlayer music;
   private ButtonMenu menu;

   public TitleScreen(GameView game, Graphics graphics) {
      this.graphics = graphics;
      this.game = game;

      try {
         Object unused = null;
         Image image;
         // A 176-pixel-wide screen gets its own title image and a smaller offset for the bar
         // placed below it.
         if (GameView.screenWidth == 176) {
            image = Image.createImage("/images/title/title176.png");
         } else {
            image = Image.createImage("/images/title/title.png");
         }

         this.titleSprite = new Sprite(image);
         // Centres the title; the bar, prompt and menu are all positioned relative to it.
         int x = (GameView.screenWidth - this.titleSprite.getWidth()) / 2;
         int y = (GameView.screenHeight - this.titleSprite.getHeight()) / 2;
         this.titleSprite.setPosition(x, y);
         image = Image.createImage("/images/title/title_black.png");
         this.blackSprite = new Sprite(image);
         if (GameView.screenWidth == 176) {
            this.blackSprite.setPosition(x, y + 177);
         } else {
            this.blackSprite.setPosition(x, y + 254);
         }

         image = Image.createImage("/images/title/title_push.png");
         this.pushSprite = new Sprite(image);
         this.pushSprite.setPosition(this.blackSprite.getX() + 1, this.blackSprite.getY() + 11);
         this.menu = new ButtonMenu();
         this.menu.setup(this.blackSprite.getX() + 1, this.blackSprite.getY() + 15, "/images/title/title_button.png", 5, 1);
         this.music = new MidiPlayer("/music/sys_title.mid");
         if (this.music != null) {
            this.music.setLoopCount(-1);
            this.music.play();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void runLoop() {
      while(!this.done) {
         // A key read on a frame where pollTick returns false is ignored, which halves how fast a
         // held key moves the selection.
         int key = this.game.pollKey();
         if (this.game.pollTick()) {
            switch(screenState) {
            case 0:
               // 256 is the fire bit; 4 and 32 below are left and right.
               if (key == 256) {
                  screenState = 1;
                  // Waiting for release keeps the same press from also choosing a menu button.
                  this.game.clearKeys();
               }
               break;
            case 1:
               if (key == 256) {
                  this.option = (byte)this.menu.getSelected();
                  this.handleMenuAction();
               } else if (key == 4) {
                  this.menu.selectPrevious();
               } else if (key == 32) {
                  this.menu.selectNext();
               }
               break;
            default:
               break;
            }
         }

         switch(screenState) {
         case 0:
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            this.titleSprite.paint(this.graphics);
            this.blackSprite.paint(this.graphics);
            this.pushSprite.paint(this.graphics);
            // blink the "push" prompt
            if (this.blinkTimer > 300L) {
               this.pushSprite.setVisible(!this.pushSprite.isVisible());
               this.blinkTimer = 0L;
            } else {
               this.blinkTimer += GameView.frameDelta;
            }
            break;
         case 1:
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            this.titleSprite.paint(this.graphics);
            this.blackSprite.paint(this.graphics);
            this.menu.paint(this.graphics);
            break;
         default:
            break;
         }

         this.game.flushGraphics();
      }

   }

   private void handleMenuAction() {
      switch(this.option) {
      case 0:
         // Option 0 starts the game with GameScreen.skipLoad set to true, unlike option 1.
         GameScreen.skipLoad = true;
         GameView.screenState = 3;
         this.finish();
         return;
      case 1:
         // Option 1 starts the game only when Drawing.recordExists("arpg") is true; otherwise the
         // title screen stays and option is reset to 0.
         if (Drawing.recordExists("arpg")) {
            GameScreen.skipLoad = false;
            GameView.screenState = 3;
            this.finish();
            return;
         }

         GameScreen.skipLoad = false;
         this.option = 0;
         return;
      case 2:
         CreditsScreen credits;
         (credits = new CreditsScreen(GameView.instance, this.graphics)).runLoop();
         System.gc();
         return;
      case 3:
         try {
            ((MIDlet)GameMIDlet.instance).platformRequest("http://game.studio-site.example/");
            // A failed request is only printed and leaves the title screen running.
            GameMIDlet.instance.exitApp();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 4:
         GameMIDlet.instance.exitApp();
         break;
      default:
         break;
      }
   }

   /**
    * Setting done ends runLoop after the current frame, and the music is stopped before
    * GameView.run builds the next screen.
    */
   private void finish() {
      this.done = true;
      this.music.stop();
   }
}
