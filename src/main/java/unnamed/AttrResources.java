package unnamed;

public final class AttrResources {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = com.tallarix.dancehallsoundeffects.R.styleable.AspectRatioImageView;
    }
}
