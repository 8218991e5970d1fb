/*
 * Builds local person records on top of PersonBase. The full constructor derives each normalized
 * name with PersonBase.getNormalizedName. createPerson copies every field from another GPerson,
 * taking its normalized values as given rather than recomputing them.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;

public class PersonLocal extends PersonBase
{
    public PersonLocal()
    {
    }

    /**
     * Sets only the display name and avatar. The normalized fields and id keep PersonBase's
     * defaults.
     */
    public PersonLocal(String name, GImage avatar)
    {
        this._name = name;
        this.avatar = avatar;
    }

    public PersonLocal(long id, String firstName, String lastName, String name, String company)
    {
        this.id = id;
        this.firstName = firstName;
        this.normalizedFirstName = PersonBase.getNormalizedName(this.firstName);
        this.lastName = lastName;
        this.normalizedLastName = PersonBase.getNormalizedName(this.lastName);
        this._name = name;
        this.normalizedName = PersonBase.getNormalizedName(this._name);
        this.company = company;
        this.normalizedCompany = PersonBase.getNormalizedName(this.company);
    }

    public static PersonLocal createPerson(GPerson ref)
    {
        PersonLocal person = new PersonLocal();
        person.id = ref.getId();
        person.firstName = ref.getFirstName();
        person.normalizedFirstName = ref.getNormalizedFirstName();
        person.lastName = ref.getLastName();
        person.normalizedLastName = ref.getNormalizedLastName();
        person._name = ref.getName();
        person.normalizedName = ref.getNormalizedName();
        person.company = ref.getCompany();
        person.normalizedCompany = ref.getNormalizedCompany();
        // The avatar reference is shared with ref.
        person.avatar = ref.getAvatar();
        return person;
    }
}
