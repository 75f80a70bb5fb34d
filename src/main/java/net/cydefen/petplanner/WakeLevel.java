/*
 * Conditions microphone frames: a high-pass filter, a signal flag from energy and peak against an
 * adaptive noise floor, and a smoothed gain. Far mode lowers the thresholds and raises the gain
 * cap. The filter, noise and gain state carry over between calls, so frames must arrive in order.
 */
package net.cydefen.petplanner;

final class WakeLevel {
    static final String PREF = "wakeFarGain";

    final boolean far;
    double noise=3.5e-8;float gain=1f;float prior;
    float highPass;boolean signal;
    WakeLevel(boolean far){this.far=far;}
    double frame(short[]raw,float[]out,int size){
        double energy=0;float peak=0;
        for(int i=0;i<size;i++){
            float s=raw[i]/32768f;highPass=s-prior+highPass*.968f;prior=s;
            out[i]=highPass;energy+=highPass*highPass;peak=Math.max(peak,Math.abs(highPass));
        }
        energy/=Math.max(1,size);
        // In near mode with the initial noise level, the threshold is max(1.3e-7, 3.6 × 3.5e-8 =
        // 1.26e-7) = 1.3e-7.
        signal=energy>=Math.max(far?3.5e-8:1.3e-7,noise*(far?2.6:3.6))
                &&peak>=(far?3.8e-4f:7.5e-4f);
        if(!signal){noise+=(energy-noise)*(energy<noise?.28:.07);}
        else if(energy<noise*5){noise+=(energy-noise)*.012;}
        noise=Math.max(1.2e-8,Math.min(1e-3,noise));
        float target=1;
        if(signal){
            // The target gain is 0.026 divided by the RMS; an energy of 1e-4 gives an RMS of 0.01
            // and a gain of 2.6.
            target=(float)Math.max(1.0,Math.min(far?14.0:7.0,.026/Math.sqrt(energy)));
            if(peak>.001f)target=Math.min(target,.86f/peak);
        }
        gain+=(target-gain)*(target>gain?.83f:.72f);
        energy=0;
        for(int i=0;i<size;i++){
            out[i]=Math.min(.91f,Math.max(-.91f,out[i]*gain));
            energy+=out[i]*out[i];
        }
        return energy/Math.max(1,size);
    }
}
