/*
 * Draws an animated pet inside a 120-unit square design space, which onDraw scales to fit and
 * centres in the view. Kinds 0 to 2 use onDraw's own body code, and kinds 3 and up use
 * littleFriend. The pose comes from the static PetCue.pose when follows is set, and from
 * samplePose otherwise. A PetRoutine supplies a motion step and its elapsed seconds, which choose
 * extra movement, the effects drawn behind the body (trail) and those drawn in front (props). All
 * shapes go through small helpers that share one Paint and one Path. While animating and visible,
 * each frame schedules the next with postInvalidateDelayed.
 */
package net.cydefen.petplanner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/** Vector-drawn pet character with idle, blink and routine motion animations. */
final class PetView extends View {
    /**
     * Every drawing helper calls color first, which forces full alpha, fill style and no shader,
     * so earlier fill or shader settings do not leak into the next shape.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path overwritten by star and by each caller that builds a shape, and then consumed
     * by fill, clay or stroke.
     */
    final Path path = new Path();
    /**
     * kind 0, 1 or 2 uses onDraw's body, and 3 and above uses littleFriend, with 3 taking the fox
     * palette. When follows is false, animation is off too, so samplePose is drawn as a still
     * frame.
     */
    int kind; boolean follows = true; /** Pose drawn when not following PetCue. */ int samplePose = PetCue.IDLE;
    /**
     * Origin of the idle clock, which drives sway, bob, blinks and ear twitches in onDraw.
     */
    long start = SystemClock.uptimeMillis();
    final PetRoutine routine = new PetRoutine();
    /**
     * While true, onDraw passes false as routine.step's enable flag.
     */
    boolean touched = false;
    /**
     * Registered with PetCue while attached. A non-idle cue restarts the routine from the current
     * time before redrawing.
     */
    final Runnable invalidator = () -> { if (PetCue.pose != PetCue.IDLE) routine.reset(SystemClock.uptimeMillis()); invalidate(); };

    PetView(Context c, int i) { super(c); kind = i; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
    /**
     * Drops the alpha of c, so plain 0xRRGGBB ints can be passed, and clears any shader.
     */
    void color(int c) { paint.setColor(c | 0xff000000); paint.setStyle(Paint.Style.FILL); paint.setShader(null); }
    void fill(Canvas c, int argb) { color(argb); c.drawPath(path, paint); }
    void oval(Canvas c, float a, float b, float d, float e, int argb) { color(argb); c.drawOval(a,b,d,e,paint); }
    void dot(Canvas c, float x, float y, float r, int argb) { color(argb); c.drawCircle(x,y,r,paint); }
    /**
     * Blends each RGB channel linearly and returns an opaque colour. For example, black and white
     * at t=0.5 give 128 per channel, because 127.5 rounds up.
     */
    int mix(int a, int b, float t) { return Color.rgb(Math.round(Color.red(a)*(1-t)+Color.red(b)*t), Math.round(Color.green(a)*(1-t)+Color.green(b)*t), Math.round(Color.blue(a)*(1-t)+Color.blue(b)*t)); }

    /** Oval shaded with a radial gradient lit from the upper left. */
    void gradient(Canvas c, float l, float t, float r, float b, int light, int dark) {
        // The radial centre sits 35% across and 26% down the oval, and the radius is 0.83 of the
        // longer side. For the body oval 29,64 to 89,106 that gives a centre of (50, 74.92) and a
        // radius of 49.8. CLAMP keeps everything outside the radius at dark.
        color(light); float w = r - l, h = b - t;
        paint.setShader(new RadialGradient(l+.35f*w, t+.26f*h, Math.max(w,h)*.83f, new int[]{mix(light,-1037,.19f)|0xff000000, light|0xff000000, mix(light,dark,.73f)|0xff000000, dark|0xff000000}, new float[]{0f,.33f,.76f,1f}, Shader.TileMode.CLAMP));
        c.drawOval(l,t,r,b,paint); paint.setShader(null);
    }

    /** Soft radial highlight, squashed vertically. */
    void glaze(Canvas c, float x, float y, float r, float squash, int argb) {
        // Scaling y by squash turns the circle into an ellipse r wide and r*squash tall, and
        // restore keeps that transform from reaching later draws.
        c.save(); c.translate(x, y); c.scale(1f, squash);
        color(argb);
        // Fades to the same RGB at zero alpha, so the edge blends away. Because color left the
        // paint opaque, the shader's alpha sets the opacity.
        paint.setShader(new RadialGradient(0,0,r,new int[]{argb, argb & 0x00ffffff},new float[]{0f,1f},Shader.TileMode.CLAMP));
        c.drawCircle(0,0,r,paint); paint.setShader(null); c.restore();
    }
    void sheen(Canvas c, float l, float t, float r, float b, float start, float sweep, int argb, float width) {
        // argb is set again after color so the arc keeps its own alpha. Start and sweep are in
        // degrees, and width and cap remain changed afterwards.
        color(argb); paint.setColor(argb); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE); c.drawArc(l,t,r,b,start,sweep,false,paint); paint.setStyle(Paint.Style.FILL);
    }
    void clay(Canvas c, int a, int b, float x, float y, float w, float h) {
        // The gradient runs along the diagonal from x,y to x+w,y+h across the current path, with
        // both ends forced opaque.
        color(a); paint.setShader(new LinearGradient(x,y,x+w,y+h,a|0xff000000,b|0xff000000,Shader.TileMode.CLAMP));
        c.drawPath(path, paint); paint.setShader(null);
    }
    void stroke(Canvas c, int argb, float width) { color(argb); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); c.drawPath(path,paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * Each side curves through a control point one unit from the centre, so the four tips stay
     * sharp at any r.
     */
    void star(Canvas c, float x, float y, float r, int argb){ path.reset(); path.moveTo(x,y-r); path.quadTo(x+1,y-1,x+r,y); path.quadTo(x+1,y+1,x,y+r); path.quadTo(x-1,y+1,x-r,y); path.quadTo(x-1,y-1,x,y-r); path.close(); fill(c,argb); }

    /**
     * Together with onDetachedFromWindow, this limits cue callbacks to the time the view is
     * attached.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); PetCue.add(invalidator); }
    @Override protected void onDetachedFromWindow() { PetCue.remove(invalidator); super.onDetachedFromWindow(); }
    @Override protected void onVisibilityChanged(View v, int visibility) {
        super.onVisibilityChanged(v, visibility);
        // routine is a final field with an initializer, so it can only be null in a call made from
        // the View constructor before that initializer runs.
        if (routine != null) { routine.reset(SystemClock.uptimeMillis()); if (visibility == VISIBLE) invalidate(); }
    }

    /**
     * Press and release both restart the routine.
     */
    void motionTouch(boolean down) { touched = down; routine.reset(SystemClock.uptimeMillis()); invalidate(); }

    /** Effects drawn behind the pet for the current routine step. */
    void trail(Canvas c, int motion, float s) {
        // In step 1, four dashes drift right and wrap every 44 units: at s=1, dash 1 sits at
        // (32+11)%44=43. In step 3, the upper half of the rope is drawn only while cos(11s) is
        // negative, so it passes behind the pet.
        if (motion == 1) { for(int i=0;i<4;i++){float x=(s*32+i*11)%44; oval(c,10+x,92+i*3,13+x+i*3,94+i*3,13019364);} }
        else if (motion == 2) { gradient(c,10,92,110,119,12121582,6472414); for(int i=0;i<3;i++){float x=17+i*30+(float)Math.sin(s*6+i)*4; sheen(c,x,99+i*3,x+22,109+i*3,19,144,-621215745,1.3f);} }
        else if (motion == 3) { float a=(float)Math.cos(s*11); if(a<0){path.reset(); path.moveTo(28,85);path.quadTo(58,-25-a*12,91,85); stroke(c,15900013,2.5f);} }
    }

    /** Effects drawn in front of the pet for the current routine step. */
    void props(Canvas c, int motion, float s) {
        // Step 2 draws a wave line, plus four dots that rise 12 units and grow from radius 1.4 to
        // 2.6 before wrapping.
        if (motion == 2) {
            path.reset(); path.moveTo(14,105); path.quadTo(26,97,40,105); path.quadTo(53,113,67,105); path.quadTo(84,97,103,105); stroke(c,9362664,4);
            for(int i=0;i<4;i++){ float fall=(s*9+i*3)%12; dot(c,16+i*28,103-fall,1.4f+fall/10,12384253); }
        } else if (motion == 3) {
            // The lower half of the rope is drawn while cos(11s) is at least 0, so trail and props
            // split one loop between behind and in front of the pet.
            float a=(float)Math.cos(s*11); if(a>=0){path.reset(); path.moveTo(28,88);path.quadTo(59,109+a*14,91,88); stroke(c,15900013,2.5f);} dot(c,28,87,3,16766622); dot(c,91,87,3,16766622);
        }
    }

    /** Bobbing biscuit with falling crumbs, drawn during routine step 4. */
    void biscuit(Canvas c, float s) {
        // Bobs by up to 4 units. Crumbs appear only once s passes 0.65, and each falls through a
        // 16-unit span before wrapping.
        float drop=(float)Math.sin(s*7)*4; gradient(c,52,80+drop,72,97+drop,16766096,12876103);
        dot(c,57,85+drop,1.6f,11167819); dot(c,65,87+drop,1.7f,11167819); dot(c,60,92+drop,1.4f,11167819);
        if(s>.65f) for(int i=0;i<3;i++) dot(c,69+i*4,83+drop+(s*12+i*6)%16,1.2f,14655854);
    }

    /**
     * Draws the body for kinds 3 and up, back to front: feet, body, arms, chest, then the head
     * inside a rotation. Eyes close for pose 4 or, while animating, during the last 140 ms of each
     * 4200 ms cycle. The mouth opens for pose 3 or step 4.
     */
    void littleFriend(Canvas c, int pose, int motion, float s, float t, long time, boolean anim) {
        boolean fox = kind==3; int fur=fox?13300943:14537215, belly=fox?7655844:10258413, dark=fox?4224623:6639787;
        int cream=fox?16766594:16038048, pink=fox?13470306:10906014;
        // In steps 1 and 2 the two feet move in opposite directions by up to 8 units.
        float dance=(motion==1||motion==2)?(float)Math.sin(s*15)*8:0;
        gradient(c,35,92+dance,53,111+dance,cream,pink); gradient(c,67,92-dance,85,111-dance,cream,pink);
        glaze(c,43,98+dance,7,.52f,-2097154322); glaze(c,74,98-dance,7,.52f,-2097154322);
        gradient(c,31,66,89,102,belly,dark);
        // Arms lift 8 units for pose 1 and 10 for step 4. The right arm moves only 0.42 as far and
        // rotates the opposite way.
        float nod=(pose==1)?-8:(motion==4?-10:dance);
        c.save(); c.rotate(-11+nod,36,75); gradient(c,20,68+nod,40,91+nod,fur,belly); c.restore();
        c.save(); c.rotate(11-nod,85,75); gradient(c,81,67-nod*.42f,101,91-nod*.42f,fur,belly); c.restore();
        gradient(c,45,78,76,99,fox?-9317:15522537,fox?12880226:11436996);
        star(c,60,88,6,fox?16774873:16773048);
        // Pose 1 tilts the head by -9 degrees and pose 2 by +8, and other poses sway it by 2
        // degrees. The restore at the end of the method closes this.
        c.save(); c.rotate(pose==1?-9:(pose==2?8:(float)Math.sin(t*3)*2),60,61);
        if(fox){
            path.reset(); path.moveTo(58,33); path.quadTo(59,22,64,17); stroke(c,4425326,4);
            c.save(); c.rotate(33,56,23); gradient(c,34,12,63,25,12053905,4759152); c.restore();
            c.save(); c.rotate(-29,68,17); gradient(c,61,9,86,23,14153642,6600576); c.restore();
            gradient(c,22,29,98,81,fur,belly); gradient(c,33,41,86,77,16318426,11001007); star(c,24,42,4,16767892);
        } else {
            gradient(c,18,23,102,85,fur,dark); sheen(c,21,24,100,84,198,76,-1056966657,2f); sheen(c,21,24,100,83,14,99,1625140214,2);
            gradient(c,29,32,91,77,7361673,2893644); gradient(c,30,38,90,77,13944316,9338061); dot(c,88,39,5,14986421); star(c,88,39,3.1f,16772026);
            path.reset(); path.moveTo(84,31); path.lineTo(91,21); stroke(c,11242715,2.6f); dot(c,92,20,3.4f,16764300);
        }
        for(int i=0;i<2;i++){ float ex=i==0?46:74; boolean closed=pose==4||(anim&&time%4200>4060); if(!closed){gradient(c,ex-5.2f,49,ex+5.2f,62,6310009,3024701); dot(c,ex-1.3f,52.5f,1.7f,16776191); dot(c,ex+2.1f,57.5f,.9f,16573944);} else {path.reset(); path.moveTo(ex-5,57); path.quadTo(ex,50,ex+5,57); stroke(c,4008785,2.3f);} glaze(c,ex+(i==0?-9:9),64,7,.56f,-1124822361); }
        if(pose==3||motion==4){ oval(c,56,64,64,68+(float)Math.abs(Math.sin(t*15))*3,6174037); } else { path.reset(); path.moveTo(55,66); path.quadTo(60,73,65,66); stroke(c,6308196,1.6f); }
        c.restore(); }

    @Override protected void onDraw(Canvas c) {
        // Routine steps run only while animating, untouched, at pose 0 and visible. Without
        // animation, time is fixed at 1800 ms. d fits the 120-unit box to the shorter side: a 300
        // by 240 view gives d=2 and a 30-pixel left offset.
        super.onDraw(c); int pose = follows ? PetCue.pose : samplePose; boolean anim = ValueAnimator.areAnimatorsEnabled() && follows; long now=SystemClock.uptimeMillis(); int motion=routine.step(now,anim&&!touched&&pose==0&&isShown()&&getWindowVisibility()==VISIBLE); float s=routine.seconds(now); long time=anim?now-start:1800; float t=time/1000f; float sway=(float)Math.sin(2.05*t), bob=(float)Math.sin(t*(pose==4?9.0:(pose==3?5.4:3.0))); float d=Math.min(getWidth(),getHeight())/120f;
        c.save(); c.translate((getWidth()-120*d)/2f,(getHeight()-120*d)/2f); c.scale(d,d);
        glaze(c,61,107,44,.24f,1883319900); glaze(c,62,105,31,.17f,-1940635559);
        int body=kind==0?9535665:(kind==1?16771795:16763784);
        int bodyDark=kind==0?4142415:(kind==1?14126697:14119757);
        int shade=kind==0?2564409:(kind==1?7620181:8079683);
        int bellyLight=kind==0?12365525:16774111;
        int bellyShade=kind==0?8219806:15316374;
        // Pose accents to the right of the head: pose 1 gets three pulsing bars, pose 2 three
        // rising dots, and pose 4 two stars.
        if(pose==1) for(int i=0;i<3;i++){float a=(float)Math.abs(Math.sin(t*6+i*.85)); oval(c,100+i*5,49-a*9,103+i*5,55+a*9,9201109);}
        else if(pose==2) for(int i=0;i<3;i++) dot(c,87+i*8,23-i*4,1.5f+(float)Math.abs(Math.sin(t*5-i))*.9f,11437021);
        else if(pose==4){ star(c,96,26,7,16232306); star(c,109,40,3.4f,13281005);}
        // trail is drawn before the body transform, so it stays put. Scaling about (60,100), near
        // the feet, keeps the shrunken body grounded. In step 3 the body lifts up to 11 units only
        // while cos(11s) is negative, the half where the rope is behind.
        trail(c,motion,s); c.save(); float sharp=(float)Math.sin(15*s); float lift=pose==4?-Math.abs(sway)*4:sway,ox=0,scale=1; if(motion==1){ox=(float)Math.sin(s*2.2)*9; lift=-2-Math.abs(sharp)*4; scale=.84f;} if(motion==2){ox=(float)Math.sin(s*2.3)*7; lift=6+(float)Math.sin(s*7)*2; sharp=(float)Math.sin(s*8); scale=.79f;} if(motion==3){lift=Math.max(0,-(float)Math.cos(11*s))*-11; scale=.91f;} c.translate(ox,lift); c.translate(60,100); c.scale(scale,scale); c.translate(-60,-100); if(motion==1) c.rotate((float)Math.cos(s*2.2)*12,60,91);
        // The two restores match the body save and the view save. Frames repeat every 76 ms when
        // idle with no step, and every 38 ms otherwise.
        if(kind>=3){ littleFriend(c,pose,motion,s,t,time,anim); if(motion==4) biscuit(c,s); c.restore(); props(c,motion,s); c.restore(); if(anim&&isShown()&&getWindowVisibility()==VISIBLE) postInvalidateDelayed(pose==0&&motion==0?76:38); return;}
        // Tail
        c.save(); c.rotate(bob*(kind==2?14:10),82,91);
        // The tail swings about its base by bob times 14 degrees for kind 2, or 10 otherwise.
        // Three narrowing strokes along one path layer its edge, fill and highlight.
        path.reset(); path.moveTo(78,96); if(kind==2){path.cubicTo(107,99,112,74,103,68); path.cubicTo(97,62,86,68,88,77); path.cubicTo(91,84,105,79,103,73);} else {path.cubicTo(89,96,108,84,102,68); path.cubicTo(100,63,95,63,94,68);} stroke(c,shade,kind==2?16:13); stroke(c,kind==0?6837631:bodyDark,kind==2?12:9); stroke(c,mix(body,bodyDark,.43f),kind==2?6:4); c.restore();
        gradient(c,29,64,89,106,body,bodyDark); gradient(c,40,72,78,105,bellyLight,bellyShade); glaze(c,57,83,18,.53f,1392507119);
        // In steps 1 and 2 the front and rear legs move in opposite phase around -3. In step 4
        // both rise to about -10.
        float front=pose==1?-4:(pose==4?bob*-5:0), rear=0; if(motion==1||motion==2){front=sharp*8-3; rear=sharp*-8-3;} else if(motion==4) front=rear=-10+(float)Math.sin(s*7)*2;
        glaze(c,45,100+front,15,.37f,-2143080631); glaze(c,77,100+rear,15,.37f,-2143080631); gradient(c,30,87+front,53,108+front,body,bodyDark); gradient(c,66,87+rear,89,108+rear,body,bodyDark); glaze(c,38,92+front,9,.44f,1895822313); glaze(c,74,92+rear,9,.44f,1895822313);
        // The head angle about (59,61) combines a pose tilt with sway or bob, plus a nod during
        // step 4.
        for(int i=0;i<3;i++){ dot(c,36+i*5,101+front,1.55f,bellyLight); dot(c,72+i*5,101+rear,1.55f,bellyLight);} c.save(); float head=(pose==1?-9+sway*2:(pose==2?8+sway*2:(pose==3?sway*3:bob*2)))+(motion==4?(float)Math.sin(s*7)*4:0); c.rotate(head,59,61);
        // For pose 1 the ears flap continuously. Otherwise they twitch during the first 330 ms of
        // every 4600 ms.
        float ear=pose==1?bob*4:(time%4600<330?bob*3:0);
        // The second ear is mirrored by x -> 118-x, so both ears share one drawing and stay
        // symmetric about x=59.
        for(int i=0;i<2;i++){c.save(); if(i==1){c.translate(118,0); c.scale(-1,1);} c.rotate(ear,33,37); if(kind==0){gradient(c,18,17,47,46,body,bodyDark); gradient(c,24,22,42,42,14920384,8608647); sheen(c,21,18,43,41,184,69,1962536703,1.6f);} else {path.reset(); path.moveTo(21,47); path.cubicTo(17,36,17,17,22,13); path.cubicTo(29,11,44,26,49,34); path.close(); clay(c,kind==1?16768957:16758912,kind==1?12220766:10965062,19,13,26,36); path.reset(); path.moveTo(25,39); path.quadTo(21,22,25,20); path.quadTo(34,22,41,34); path.close(); clay(c,16764096,14256518,23,20,17,22); sheen(c,21,14,50,49,183,31,-2013269809,1.4f);} c.restore(); }
        glaze(c,58,78,31,.34f,1984444504); gradient(c,18,27,100,85,body,bodyDark); glaze(c,45,38,25,.45f,-2130708503); sheen(c,21,29,98,83,193,76,1409282795,1.45f); sheen(c,22,32,96,85,6,42,1195386192,1.6f);
        if(kind==2){gradient(c,23,51,64,82,16774366,15443854); gradient(c,55,51,95,82,16775142,15575695); gradient(c,34,60,85,86,-3095,15447458); gradient(c,36,42,48,48,-4391,16176312); gradient(c,70,42,82,48,-4391,16176312);}else{gradient(c,31,58,86,84,bellyLight,bellyShade); glaze(c,52,63,15,.45f,-2113931792);}
        if(kind==0){
            // i%2 makes the middle stripe shorter: it ends at y 36 and 38, while the outer stripes
            // end at 40 and 44.
            for(int i=0;i<3;i++){float x=49+i*10;path.reset();path.moveTo(x-3,31);path.quadTo(x+2,40-i%2*4,x+4,44-i%2*6);path.lineTo(x+5,32);path.close();fill(c,3418432);}
            for(int i=0;i<2;i++){ int y=i*7; path.reset(); path.moveTo(21,49+y); path.quadTo(27,51+y,34,55+y); path.quadTo(27,56+y,21,53+y); fill(c,shade); path.reset(); path.moveTo(98,49+y); path.quadTo(90,50+y,85,55+y); path.quadTo(92,56+y,98,53+y); fill(c,shade);}
            gradient(c,16,31,29,44,16770458,13864010); dot(c,26,34,6,8547225); star(c,20,38,2.9f,16774098);
        } else if(kind==1){path.reset(); path.moveTo(45,31); path.quadTo(61,26,80,33); path.quadTo(70,44,65,43); path.quadTo(54,43,45,31); fill(c,14327676); for(int i=0;i<2;i++){path.reset();path.moveTo(25,62+i*4);path.lineTo(35,64+i*3);stroke(c,12486522,1.4f);path.reset();path.moveTo(93,62+i*4);path.lineTo(83,64+i*3);stroke(c,12486522,1.4f);} star(c,54,33,6.4f,14193272); star(c,53.7f,32,5.4f,16772021); dot(c,53,31,1,16776414);}
        // Eyes close for 150 ms of every 3800 ms while animating, and always for pose 4. Open
        // pupils shift right by 1.8 for pose 2 and by 1.1 for pose 1.
        boolean blink=anim&&time%3800>3650; for(int i=0;i<2;i++){float ex=i==0?42:76;if(!blink&&pose!=4){float g=pose==2?1.8f:(pose==1?1.1f:0);gradient(c,ex-6.2f,45.4f,ex+6.2f,60.3f,6441833,2103597); oval(c,ex-3+g,55,ex+4+g,58.5f,kind==0?12288840:7888487); dot(c,ex-2+g,51,2,16775158); dot(c,ex+2.5f+g,54,1,15325423);}else{path.reset();path.moveTo(ex-5,54);path.quadTo(ex,49,ex+5,54);stroke(c,2695224,2.5f);} } glaze(c,31,63,7,.54f,kind==0?-1444180303:-1125150832); glaze(c,87,63,7,.54f,kind==0?-1444180303:-1125150832);
        // The open mouth's height cycles between 2.7 and 7.1. Otherwise the mouth path is just
        // stroked.
        gradient(c,54.4f,60.3f,63.6f,66.5f,9330290,4796484); oval(c,56.4f,60.9f,60,62.4f,-9773); path.reset(); path.moveTo(53,69); path.quadTo(57,73,59,66); path.quadTo(62,73,66,69); if(pose==3||motion==4){float mh=2.7f+Math.abs((float)Math.sin(t*15))*4.4f; oval(c,54,68,64,68+mh,5124170); oval(c,57,68+mh*.58f,62,68+mh,14125211); } else stroke(c,5649739,1.7f);
        c.restore();
        // Props are drawn after the body transform is undone but inside the view scale, so they do
        // not follow the body's offset or shrink.
        if(kind==2){ path.reset(); path.moveTo(42,85); path.quadTo(59,90,78,84); path.lineTo(74,92); path.quadTo(65,96,56,96); path.lineTo(50,93); path.close(); clay(c,10804169,5215359,43,85,20,14); gradient(c,54,89,65,99,12906208,5413255);} if(motion==4)biscuit(c,s); c.restore(); props(c,motion,s); c.restore(); if(anim&&isShown()&&getWindowVisibility()==VISIBLE) postInvalidateDelayed((pose==0&&motion==0)?76:38);
    }
}
