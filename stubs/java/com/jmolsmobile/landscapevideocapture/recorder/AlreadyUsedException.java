// Stand-in for LandscapeVideoCapture's AlreadyUsedException: the recorder was already released.
package com.jmolsmobile.landscapevideocapture.recorder;

public class AlreadyUsedException extends Exception {

    public AlreadyUsedException() {
        super("The recorder's resources were released; it can't record again");
    }
}
