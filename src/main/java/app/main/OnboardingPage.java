package app.main;

/** One onboarding slide: the name of its drawable. */
public class OnboardingPage {
    private String imageName;

    public String getImageName() { return imageName; }

    public void setImageName(String imageName) { this.imageName = imageName; }
}
