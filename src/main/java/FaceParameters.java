/**
 * The size, placement and role that init_camera gives the face capture views.
 */
public class FaceParameters {

    /**
     * The role decides which liveness check runs.
     */
    public enum FaceRoleEnum {
        ENROLL(0), VERIFY_BLINK(1), VERIFY_SHAKE(2), VERIFY_NOD(3);

        private final int value;

        FaceRoleEnum(int value) {
            this.value = value;
        }

        /**
         * The int form of the role, the same kind of number that the role field and getRole hold:
         * ENROLL is 0 and the verify roles are 1 to 3.
         */
        public int getValue() {
            return value;
        }
    }

    private final int width;
    private final int height;
    private final int marginLeft;
    private final int marginTop;
    private final int gravity;
    private final int role;

    /**
     * Stores the values as given, with no range checks, so a negative size or a role outside
     * FaceRoleEnum's values passes through unchanged.
     */
    public FaceParameters(int width, int height, int marginLeft, int marginTop, int gravity, int role) {
        this.width = width;
        this.height = height;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.gravity = gravity;
        this.role = role;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getGravity() {
        return gravity;
    }

    public int getRole() {
        return role;
    }
}
