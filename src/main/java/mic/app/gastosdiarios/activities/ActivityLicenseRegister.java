/*
 * An activity with no members of its own beyond AppCompatActivity's.
 */
package mic.app.gastosdiarios.activities;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityLicenseRegister extends AppCompatActivity {
}
